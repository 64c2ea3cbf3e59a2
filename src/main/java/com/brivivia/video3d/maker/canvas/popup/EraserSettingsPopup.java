/*
 * A settings panel for the drawing tool's eraser values: stylus size and blur, plus a button that
 * clears everything. The step buttons and sliders end in setEraserSize or setEraserBlur. Each
 * writes the value to the tool, updates the label, moves the slider when asked, and redraws the
 * preview. setToolManager must run before any control is used, since it attaches the tool and
 * loads its current values.
 */
package com.brivivia.video3d.maker.canvas.popup;

import android.content.Context;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivivia.video3d.maker.R;
import com.brivivia.video3d.maker.canvas.tool.DrawTool;
import com.brivivia.video3d.maker.canvas.ToolManager;
import com.brivivia.video3d.maker.drawable.CheckersDrawable;
import com.brivivia.video3d.maker.widget.DrawToolStrokeView;
import com.brivivia.video3d.maker.widget.PopupSeekView;

import java.math.BigDecimal;

public class EraserSettingsPopup extends LinearLayout implements Popup {

    /**
     * Steps are 0.01. Size is clamped to [0.1, 10] and blur to [0.01, 1]. The slider can still set
     * blur to 0.00, which these buttons never reach.
     */
    private View.OnClickListener buttonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final int btnId = v.getId();
            if (btnId == R.id.clearAll) {
                brushTool.clearAll();
            } else if (btnId == R.id.penSizeLess) {
                setEraserSize(Math.max(0.1F, brushTool.getStylusSize() - 0.01F), true);
            } else if (btnId == R.id.penSizeMore) {
                setEraserSize(Math.min(10F, brushTool.getStylusSize() + 0.01F), true);
            } else if (btnId == R.id.penBlurLess) {
                setEraserBlur(Math.max(0.01F, brushTool.getBlur() - 0.01F), true);
            } else if (btnId == R.id.penBlurMore) {
                setEraserBlur(Math.min(1F, brushTool.getBlur() + 0.01F), true);
            }
        }
    };

    private PopupSeekView.PopupSeekListener seekListener = new PopupSeekView.PopupSeekListener() {
        @Override
        public void onStartTrackingTouch(PopupSeekView popupSeekView) {

        }

        @Override
        public void onProgressChanged(PopupSeekView seekView, int i, boolean fromUser) {
            int id = seekView.getId();
            if (fromUser) {
                if (R.id.penSizeSeekBar == id) {
                    // Progress 0 gives 0.1 and 99 gives 10.0, the same mapping as the brush size
                    // slider.
                    float value = roundToScale((i + 1) / 10.0F, 2);
                    setEraserSize(value, false);
                } else if (R.id.penBlurSeekBar == id) {
                    // Unlike size, there is no +1 offset: progress 0 gives 0.00 and 100 gives
                    // 1.00.
                    float value = roundToScale(i / 100.0F, 2); // ONE percent blur
                    setEraserBlur(value, false);
                }
            }
        }

        @Override
        public void onStopTrackingTouch(PopupSeekView popupSeekView) {

        }
    };

    private DrawToolStrokeView strokePreview;
    private PopupSeekView sizeSeekBar, blurSeekBar;
    private TextView sizeText, blurText;

    private DrawTool brushTool;

    public EraserSettingsPopup(Context context) {
        this(context, null);
    }

    public EraserSettingsPopup(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.popup_eraser_settings, this, true);

        strokePreview = findViewById(R.id.penStrokePreview);
        strokePreview.setBackgroundDrawable(new CheckersDrawable(
                ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_checkers_16dp, null)
        ));

        sizeText = findViewById(R.id.penSizeText);
        blurText = findViewById(R.id.penBlurText);
        sizeSeekBar = findViewById(R.id.penSizeSeekBar);
        sizeSeekBar.setMax(99);
        sizeSeekBar.setOnPopupSeekListener(seekListener);
        blurSeekBar = findViewById(R.id.penBlurSeekBar);
        // 100 as maximum gives 101 positions, so the blur slider reaches 1.00 with no offset.
        blurSeekBar.setMax(100);
        blurSeekBar.setOnPopupSeekListener(seekListener);

        findViewById(R.id.clearAll).setOnClickListener(buttonListener);
        findViewById(R.id.penSizeLess).setOnClickListener(buttonListener);
        findViewById(R.id.penSizeMore).setOnClickListener(buttonListener);
        findViewById(R.id.penBlurLess).setOnClickListener(buttonListener);
        findViewById(R.id.penBlurMore).setOnClickListener(buttonListener);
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
        // This is the same tool id 9 the brush popup edits; the preview draws with that tool.
        brushTool = (DrawTool) toolManager.getTool(9);
        strokePreview.setDrawTool(brushTool);

        setEraserSize(brushTool.getStylusSize(), true);
        setEraserBlur(brushTool.getBlur(), true);
    }

    private void setEraserSize(float size, boolean updateSlider) {
        sizeText.setText(String.format("%.2f", size));
        brushTool.setStylusSize(size);
        if (updateSlider) {
            // Radius 2.5 gives 25 - 1 = 24, the inverse of the size slider mapping; the result is
            // clamped at 0 and truncated.
            sizeSeekBar.setProgress((int) Math.max(0, (size * 10) - 1));
        }
        strokePreview.refresh();
    }

    private void setEraserBlur(float blur, boolean updateSlider) {
        blurText.setText(String.format("%.2f", blur));
        brushTool.setBlur(blur);
        if (updateSlider) {
            // Blur 0.5 gives 50, with no -1 offset, matching the slider's i / 100 mapping.
            blurSeekBar.setProgress((int) Math.max(0, blur * 100));
        }
        strokePreview.refresh();
    }

    private static float roundToScale(float value, int scale) {
        // Parsing Float.toString rounds the printed decimal half-up, so "0.125" becomes 0.13.
        return new BigDecimal(Float.toString(value)).setScale(scale, BigDecimal.ROUND_HALF_UP).floatValue();
    }

}
