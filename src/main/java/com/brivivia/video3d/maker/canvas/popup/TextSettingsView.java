/*
 * Edits the text tool's font, size, opacity and alignment, and shows a live preview; PopupManager
 * hosts it through the Popup interface. Every change passes through an apply method. Each one
 * refreshes the label and preview, writes to the TextTool only when the user changed the value,
 * and moves the matching control only when the value came from the tool. The panel syncs from the
 * tool in setToolManager and whenever a text tool is deactivated. setToolManager must run before
 * any listener fires, since it fetches the textTool they all use. Both sliders are offset: size
 * progress 0..290 maps to 10..300, and opacity progress 0..99 maps to 0.01..1.00.
 */
package com.brivivia.video3d.maker.canvas.popup;

import android.content.Context;
import android.support.v4.content.res.ResourcesCompat;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.brivivia.video3d.maker.R;
import com.brivivia.video3d.maker.canvas.ToolManager;
import com.brivivia.video3d.maker.canvas.tool.IntParameter;
import com.brivivia.video3d.maker.canvas.tool.TextTool;
import com.brivivia.video3d.maker.canvas.tool.Tool;
import com.brivivia.video3d.maker.drawable.CheckersDrawable;
import com.brivivia.video3d.maker.util.FontLoader;
import com.brivivia.video3d.maker.widget.PopupSeekView;
import com.brivivia.video3d.maker.widget.TextToolPreviewView;

import java.math.BigDecimal;
import java.util.Locale;

public class TextSettingsView extends LinearLayout implements Popup {

    private Spinner fontSpinner;
    private PopupSeekView sizeSeekBar;
    private TextView sizeText;
    private PopupSeekView opacitySeekBar;
    private TextView opacityText;
    private ImageButton alignLeftButton;
    private ImageButton alignCenterButton;
    private ImageButton alignRightButton;
    private TextToolPreviewView previewView;

    /**
     * Set just before a programmatic spinner selection so the resulting onItemSelected does not
     * write back to the tool; that callback clears it.
     */
    private boolean suppressFontEvent;

    private ToolManager toolManager;
    private TextTool textTool;

    /**
     * Buttons step size by 1 or opacity by 0.01, clamped to the slider ranges, then call
     * textTool.onShown(). Example: alpha 128 is 0.502; "less" gives 0.492, alpha (int)125.46 =
     * 125, and slider progress (int)48.2 = 48.
     */
    private OnClickListener buttonListener = new OnClickListener() {
        @Override
        public void onClick(View v) {

            final int id = v.getId();
            if (id == R.id.textSizeLess) {
                // The 10..300 clamp matches the size slider, whose max of 290 is offset by 10.
                applyTextSize(Math.max(10, textTool.getSize() - 1), true, true);
                textTool.onShown();

            } else if (id == R.id.textSizeMore) {
                applyTextSize(Math.min(300, textTool.getSize() + 1), true, true);
                textTool.onShown();

            } else if (id == R.id.textOpacityLess) {
                applyOpacity(Math.max(0.01f, getOpacityLevel() - 0.01f), true, true);
                textTool.onShown();

            } else if (id == R.id.textOpacityMore) {
                applyOpacity(Math.min(1.0f, getOpacityLevel() + 0.01f), true, true);
                textTool.onShown();

            } else if (id == R.id.textAlignLeft) {
                applyAlignment(Layout.Alignment.ALIGN_NORMAL, true);
                textTool.onShown();

            } else if (id == R.id.textAlignCenter) {
                applyAlignment(Layout.Alignment.ALIGN_CENTER, true);
                textTool.onShown();

            } else if (id == R.id.textAlignRight) {
                applyAlignment(Layout.Alignment.ALIGN_OPPOSITE, true);
                textTool.onShown();
            }
        }
    };

    private PopupSeekView.PopupSeekListener seekListener = new PopupSeekView.PopupSeekListener() {
        @Override
        public void onProgressChanged(PopupSeekView view, int progress, boolean fromUser) {

            // Only user moves are applied. The apply methods set progress themselves, and those
            // changes must not be written back to the tool.
            if (fromUser) {
                final int id = view.getId();
                if (R.id.textSizeSeekBar == id) {
                    applyTextSize(progress + 10, true, false);

                } else if (R.id.textOpacitySeekBar == id) {
                    // Example: progress 49 gives 50/100 = 0.5, then alpha 127. The slider is not
                    // moved again because it produced the value.
                    final float value = roundTo((1 + progress) / 100.0f, 2);
                    applyOpacity(value, true, false);
                }
            }
        }

        @Override
        public void onStartTrackingTouch(PopupSeekView view) {
            // Hide the tool while the value is being changed.
            textTool.setHidden(true);
        }

        @Override
        public void onStopTrackingTouch(PopupSeekView view) {
            // Show it again when the user stops interacting.
            textTool.setHidden(false);
            textTool.onShown();
        }
    };

    private AdapterView.OnItemSelectedListener fontItemListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            if (!suppressFontEvent) {
                // position indexes FontFamily.values(), the same array and order the adapter
                // shows.
                applyFont(TextTool.FontFamily.values()[position], true, false);
                textTool.onShown();
            }
            // Cleared in every case, so only the one event after a programmatic selection is
            // skipped.
            suppressFontEvent = false;
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            // Do nothing
        }
    };

    /**
     * When a text tool is deactivated, the controls resync from its values without writing them
     * back.
     */
    private ToolManager.ToolListener toolListener = new ToolManager.ToolListener() {
        @Override
        public void onToolDeactivated(Tool tool) {
            if (tool instanceof TextTool) {
                final TextTool textTool = (TextTool) tool;

                applyFont(textTool.getFont(), false, true);
                applyAlignment(textTool.getAlignment(), false);
                applyTextSize(textTool.getSize(), false, true);
                applyOpacity(textTool.getAlpha() / 255f, false, true);
            }
        }
    };

    public TextSettingsView(Context context) {
        this(context, null);
    }

    public TextSettingsView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context)
                .inflate(R.layout.popup_text_settings, this, true);

        // FONT FAMILY
        {
            fontSpinner = findViewById(R.id.fontSpinner);
            fontSpinner.setOnItemSelectedListener(fontItemListener);

            // Dropdown rows are inflated with the inflater service's context.
            final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final Context dropdownContext = inflater.getContext();
            final FontAdapter adapter = new FontAdapter(dropdownContext, TextTool.FontFamily.values());
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            fontSpinner.setAdapter(adapter);
        }

        // FONT SIZE
        {
            sizeSeekBar = findViewById(R.id.textSizeSeekBar);
            // Progress 0..290 covers sizes 10..300.
            sizeSeekBar.setMax(290);
            sizeSeekBar.setOnPopupSeekListener(seekListener);
            sizeText = findViewById(R.id.textSizeText);

            findViewById(R.id.textSizeLess).setOnClickListener(buttonListener);
            findViewById(R.id.textSizeMore).setOnClickListener(buttonListener);
        }

        // TEXT OPACITY
        {
            opacitySeekBar = findViewById(R.id.textOpacitySeekBar);
            // Progress 0..99 covers opacity 0.01..1.00.
            opacitySeekBar.setMax(99);
            opacitySeekBar.setOnPopupSeekListener(seekListener);
            opacityText = findViewById(R.id.textOpacityText);

            findViewById(R.id.textOpacityLess).setOnClickListener(buttonListener);
            findViewById(R.id.textOpacityMore).setOnClickListener(buttonListener);
        }

        // TEXT ALIGNMENT
        {
            alignLeftButton = findViewById(R.id.textAlignLeft);
            alignCenterButton = findViewById(R.id.textAlignCenter);
            alignRightButton = findViewById(R.id.textAlignRight);

            alignLeftButton.setOnClickListener(buttonListener);
            alignCenterButton.setOnClickListener(buttonListener);
            alignRightButton.setOnClickListener(buttonListener);
        }

        // Live preview
        {
            previewView = findViewById(R.id.textPreview);
            previewView.setBackgroundDrawable(new CheckersDrawable(
                    ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_checkers_16dp, null)));
        }
    }

    @Override
    public View getContentView() {
        return this;
    }

    /**
     * The color passed to refreshPreview is ignored; the preview only refreshes, and only when the
     * active tool is an IntParameter.
     */
    @Override
    public void onShow() {
        final Tool currentTool = toolManager.getActiveTool();
        if (currentTool instanceof IntParameter) {
            refreshPreview(((IntParameter) currentTool).getColor());
        }
    }

    @Override
    public void onHide() {

    }

    /**
     * Registers the deactivation listener and casts the tool with id 10 to TextTool; any other
     * tool type there throws ClassCastException. The controls are then loaded from the tool
     * without writing back.
     */
    public void setToolManager(ToolManager toolManager) {
        toolManager.addListener(toolListener);

        this.toolManager = toolManager;
        this.textTool = (TextTool) toolManager.getTool(10);
        previewView.setTextTool(textTool);

        // Initialize with current tool values.
        applyFont(textTool.getFont(), false, true);
        applyAlignment(textTool.getAlignment(), false);
        applyTextSize(textTool.getSize(), false, true);
        applyOpacity(textTool.getAlpha() / 255f, false, true);
    }

    private void applyFont(TextTool.FontFamily font, boolean updateTool, boolean updateSpinner) {

        if (updateTool) {
            textTool.setFont(font);
        }
        previewView.refresh();

        // Selecting the spinner's current position raises no event to clear the flag, so it is
        // skipped.
        if (updateSpinner && fontSpinner.getSelectedItemPosition() != indexOfFont(font)) {
            suppressFontEvent = true;
            fontSpinner.setSelection(indexOfFont(font));
        }
    }

    /**
     * Exactly one of the three buttons is selected for each of the three alignments handled here.
     */
    private void applyAlignment(Layout.Alignment alignment, boolean updateTool) {

        if (updateTool) {
            textTool.setAlignment(alignment);
        }
        previewView.refresh();

        alignLeftButton.setSelected(Layout.Alignment.ALIGN_NORMAL == alignment);
        alignCenterButton.setSelected(Layout.Alignment.ALIGN_CENTER == alignment);
        alignRightButton.setSelected(Layout.Alignment.ALIGN_OPPOSITE == alignment);
    }

    /**
     * Example: size 24 shows "24" and sets progress 14.
     */
    private void applyTextSize(int size, boolean updateTool, boolean updateSlider) {

        if (updateTool) {
            textTool.setSize(size);
        }
        sizeText.setText(size + "");
        previewView.refresh();

        if (updateSlider) {
            // The slider starts at the minimum size of 10.
            sizeSeekBar.setProgress(size - 10);
        }
    }

    private void applyOpacity(float level, boolean updateTool, boolean updateSlider) {

        if (updateTool) {
            textTool.setAlpha((int) (level * 255));
        }
        // Locale.US keeps a dot as the decimal separator, e.g. "0.50".
        opacityText.setText(String.format(Locale.US, "%.2f", level));
        previewView.refresh();

        if (updateSlider) {
            // Reverses the slider mapping: 0.5 gives 49 and 1.0 gives 99. The max() keeps progress
            // at 0 or above when the level is below 0.01, such as alpha 0.
            opacitySeekBar.setProgress((int) Math.max(0, (level * 100) - 1));
        }
    }

    private void refreshPreview(int ignoredColor) {
        previewView.refresh();
    }

    /**
     * Linear scan by identity; a font not found, including null, maps to position 0.
     */
    private int indexOfFont(TextTool.FontFamily font) {

        TextTool.FontFamily[] array = TextTool.FontFamily.values();
        for (int i = 0; i < array.length; i++) {
            if (array[i] == font) {
                return i;
            }
        }
        // Fall back to the first font
        return 0;
    }

    private float getOpacityLevel() {
        return textTool.getAlpha() / 255f;
    }

    /**
     * Rounds the decimal text of the float, not its binary value, using HALF_UP. Example:
     * 0.29000002 becomes 0.29.
     */
    private static float roundTo(float value, int places) {
        BigDecimal bd = new BigDecimal(Float.toString(value));
        bd = bd.setScale(places, BigDecimal.ROUND_HALF_UP);
        return bd.floatValue();
    }

    /**
     * Renders each family's label in its own typeface, loaded through FontLoader by the family's
     * index.
     */
    private class FontAdapter extends ArrayAdapter {

        private TextTool.FontFamily[] families;

        public FontAdapter(Context context, TextTool.FontFamily[] families) {
            super(context, R.layout.text_popup_spinner_item, families);

            this.families = families;
        }

        @Override
        public int getCount() {
            return families.length;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses convertView when it is given; otherwise inflates the item layout, which must
            // contain R.id.text.
            if (null == convertView) {
                final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                convertView = inflater.inflate(R.layout.text_popup_spinner_item, parent, false);
            }

            final TextView textView = convertView.findViewById(R.id.text);
            textView.setTypeface(FontLoader.getTypeface(getContext(), families[position].index));
            textView.setText(families[position].label);

            return convertView;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // The dropdown row comes from the adapter's dropdown resource and is cast straight to
            // TextView, so that layout's root must be a TextView.
            convertView = super.getDropDownView(position, convertView, parent);
            if (null != convertView) {
                final TextView textView = (TextView) convertView;
                textView.setTypeface(FontLoader.getTypeface(getContext(), families[position].index));
                textView.setText(families[position].label);
            }

            return convertView;
        }
    }
}
