/*
 * A settings panel for the drawing tool (tool 9 of the ToolManager) that edits its brush type,
 * size and opacity. Type buttons, step buttons and sliders all end in setActiveBrushType,
 * setPenSize or setPenOpacity. Each of these writes the value to the tool, updates the text label,
 * moves the slider when asked, and redraws the stroke preview. setToolManager must be called
 * before any control is used, because every handler reads brushTool. The sliders map progress
 * 0..99 to size 0.1..10.0 and to opacity 0.01..1.00.
 */
package com.brivivia.video3d.maker.canvas.popup;

import android.content.Context;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivivia.video3d.maker.R;
import com.brivivia.video3d.maker.canvas.tool.DrawTool;
import com.brivivia.video3d.maker.canvas.ToolManager;
import com.brivivia.video3d.maker.drawable.CheckersDrawable;
import com.brivivia.video3d.maker.widget.DrawToolStrokeView;
import com.brivivia.video3d.maker.widget.PopupSeekView;

import java.math.BigDecimal;

public class BrushSettingsPopup extends LinearLayout implements Popup {

    /**
     * The type buttons map to brush indices out of layout order: the second button selects index 3
     * and the third selects index 2. Step buttons move by 0.01. Size is clamped to [0.1, 10] and
     * opacity to [0.01, 1]. They pass true so the slider follows the new value.
     */
    private View.OnClickListener buttonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final int btnId = v.getId();
            if (btnId == R.id.pentype_1) {
                setActiveBrushType(1);
            } else if (btnId == R.id.pentype_2) {
                setActiveBrushType(3);
            } else if (btnId == R.id.pentype_3) {
                setActiveBrushType(2);
            } else if (btnId == R.id.pentype_4) {
                setActiveBrushType(4);
            } else if (btnId == R.id.penSizeLess) {
                // At the floor, 0.10 - 0.01 = 0.09 is clamped back to 0.1, so the value stays put.
                setPenSize(Math.max(0.1F, brushTool.getSize() - 0.01F), true);
            } else if (btnId == R.id.penSizeMore) {
                setPenSize(Math.min(10F, brushTool.getSize() + 0.01F), true);
            } else if (btnId == R.id.penOpacityLess) {
                setPenOpacity(Math.max(0.01F, brushTool.getOpacity() - 0.01F), true);
            } else if (btnId == R.id.penOpacityMore) {
                setPenOpacity(Math.min(1F, brushTool.getOpacity() + 0.01F), true);
            }
        }
    };

    /**
     * Only user drags are acted on. The value is written with updateSlider false because the
     * slider already sits at that position.
     */
    private PopupSeekView.PopupSeekListener seekListener = new PopupSeekView.PopupSeekListener() {
        @Override
        public void onStartTrackingTouch(PopupSeekView popupSeekView) {

        }

        @Override
        public void onProgressChanged(PopupSeekView seekView, int i, boolean fromUser) {
            int id = seekView.getId();
            if (fromUser) {
                if (R.id.penSizeSeekBar == id) {
                    // Progress i becomes (i + 1) / 10, so 0 gives 0.1 and 99 gives 10.0. Rounding
                    // to two decimals drops float noise from the division.
                    float value = roundToScale((i + 1) / 10.0F, 2);
                    setPenSize(value, false);
                } else if (R.id.penOpacitySeekBar == id) {
                    // Progress 0 gives 0.01 and 99 gives 1.00, so opacity never reaches zero from
                    // the slider.
                    float value = roundToScale((i + 1) / 100.0F, 2); // ONE percent opacity
                    setPenOpacity(value, false);
                }
            }
        }

        @Override
        public void onStopTrackingTouch(PopupSeekView popupSeekView) {

        }
    };

    /**
     * Ordered by layout button (pentype_1..4), not by brush index; setActiveBrushType translates
     * between the two.
     */
    private ImageButton[] typeButtons;
    private PopupSeekView sizeSeekBar;
    private TextView sizeText;
    private PopupSeekView opacitySeekBar;
    private TextView opacityText;
    private View opacityBlock;
    private DrawToolStrokeView strokePreview;

    private DrawTool brushTool;

    public BrushSettingsPopup(Context context) {
        this(context, null);
    }

    public BrushSettingsPopup(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.popup_brush_settings, this, true);

        strokePreview = findViewById(R.id.penStrokePreview);
        strokePreview.setBackgroundDrawable(new CheckersDrawable(
                ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_checkers_16dp, null)
        ));

        typeButtons = new ImageButton[4];
        typeButtons[0] = findViewById(R.id.pentype_1);
        typeButtons[0].setOnClickListener(buttonListener);
        typeButtons[1] = findViewById(R.id.pentype_2);
        typeButtons[1].setOnClickListener(buttonListener);
        typeButtons[2] = findViewById(R.id.pentype_3);
        typeButtons[2].setOnClickListener(buttonListener);
        typeButtons[3] = findViewById(R.id.pentype_4);
        typeButtons[3].setOnClickListener(buttonListener);

        findViewById(R.id.penSizeLess).setOnClickListener(buttonListener);
        findViewById(R.id.penSizeMore).setOnClickListener(buttonListener);
        findViewById(R.id.penOpacityLess).setOnClickListener(buttonListener);
        findViewById(R.id.penOpacityMore).setOnClickListener(buttonListener);

        sizeText = findViewById(R.id.penSizeText);
        opacityText = findViewById(R.id.penOpacityText);
        sizeSeekBar = findViewById(R.id.penSizeSeekBar);
        // 99 as maximum gives 100 positions, one per 0.1 step from 0.1 to 10.0.
        sizeSeekBar.setMax(99);
        sizeSeekBar.setOnPopupSeekListener(seekListener);

        opacityBlock = findViewById(R.id.penOpacityBlock);
        opacitySeekBar = findViewById(R.id.penOpacitySeekBar);
        opacitySeekBar.setMax(99);
        opacitySeekBar.setOnPopupSeekListener(seekListener);
    }

    @Override
    public View getContentView() {
        return this;
    }

    @Override
    public void onShow() {
    }

    @Override
    public void onHide() {
    }

    public void setToolManager(ToolManager toolManager) {
        // The same id 9 is cast to DrawTool in the other popups. Re-applying the tool's current
        // index syncs the buttons, labels, sliders and preview with the tool.
        brushTool = (DrawTool) toolManager.getTool(9);
        setActiveBrushType(brushTool.getBrushIndex());
    }

    /**
     * Writes the index first, clears all four buttons, then selects the one matching the index. An
     * index outside 1..4 leaves none selected. Size and opacity are read back from the tool after
     * the change, so the labels and sliders show what the tool now reports.
     */
    private void setActiveBrushType(int type) {
        brushTool.setBrushIndex(type);

        typeButtons[0].setSelected(false);
        typeButtons[1].setSelected(false);
        typeButtons[2].setSelected(false);
        typeButtons[3].setSelected(false);
        if (1 == type) {
            typeButtons[0].setSelected(true);
        } else if (3 == type) {
            typeButtons[1].setSelected(true);
        } else if (2 == type) {
            typeButtons[2].setSelected(true);
        } else if (4 == type) {
            typeButtons[3].setSelected(true);
        }

        setPenSize(brushTool.getSize(), true);
        setPenOpacity(brushTool.getOpacity(), true);

        strokePreview.setDrawTool(brushTool);

        // The opacity controls are shown only while the tool reports itself smooth.
        opacityBlock.setVisibility(brushTool.isSmooth() ? VISIBLE : GONE);
    }

    private void setToolColor(int color) {
        brushTool.setColor(color);
        // The preview is redrawn after each tool change so it shows the new color.
        strokePreview.refresh();
    }

    private void setPenSize(float radius, boolean updateSlider) {
        sizeText.setText(String.format("%.2f", radius));
        brushTool.setSize(radius);
        if (updateSlider) {
            // Inverse of the slider mapping: radius 2.5 gives 25 - 1 = 24. The cast truncates, so
            // 0.15 gives 0.5 and then 0. Anything below 0.1 is clamped to 0.
            sizeSeekBar.setProgress((int) Math.max(0, (radius * 10) - 1));
        }
        strokePreview.refresh();
    }

    private void setPenOpacity(float opacity, boolean updateSlider) {
        opacityText.setText(String.format("%.2f", opacity));
        brushTool.setOpacity(opacity);
        if (updateSlider) {
            // Inverse of the opacity mapping: 0.5 gives 50 - 1 = 49, and 0.01 gives 0.
            opacitySeekBar.setProgress((int) Math.max(0, (opacity * 100) - 1));
        }
        strokePreview.refresh();
    }

    private static float roundToScale(float value, int scale) {
        // Parsing Float.toString rounds the printed decimal rather than the float's binary
        // expansion, so "0.125" rounds half-up to 0.13.
        return new BigDecimal(Float.toString(value)).setScale(scale, BigDecimal.ROUND_HALF_UP).floatValue();
    }

}
