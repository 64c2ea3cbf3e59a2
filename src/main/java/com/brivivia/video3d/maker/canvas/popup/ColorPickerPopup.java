/*
 * A color picker for the active tool, built from a color wheel, five swatch buttons showing the
 * active preset, a page listing presets, and an eye-dropper tool. Every color change funnels into
 * updateActiveColor. Its flag bits decide whether the wheel, the active tool's color and the
 * swatch highlights change, and then the ColorPickerListener is told. The constructor starts a
 * PresetLoadTask; onPresetsLoaded fills the user presets and sets ready, and onHide saves them on
 * a background thread. setToolManager hooks listeners onto the tool manager, the draw tool (id 9)
 * and the eye dropper (id 6), and must run before any control that reaches toolManager or
 * brushTool.
 */
package com.brivivia.video3d.maker.canvas.popup;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.brivivia.video3d.maker.R;
import com.brivivia.video3d.maker.canvas.tool.DrawTool;
import com.brivivia.video3d.maker.canvas.tool.EraseTool;
import com.brivivia.video3d.maker.canvas.tool.EyeDropperTool;
import com.brivivia.video3d.maker.canvas.tool.IntParameter;
import com.brivivia.video3d.maker.canvas.tool.TextTool;
import com.brivivia.video3d.maker.canvas.tool.Tool;
import com.brivivia.video3d.maker.canvas.ToolManager;
import com.brivivia.video3d.maker.canvas.presets.Preset;
import com.brivivia.video3d.maker.canvas.presets.PresetLoadTask;
import com.brivivia.video3d.maker.canvas.presets.UserPresets;
import com.brivivia.video3d.maker.widget.ColorWheelView;
import com.brivivia.video3d.maker.widget.PresetColorView;
import com.brivivia.video3d.maker.widget.adapter.ColorPresetAdapter;

import java.util.ArrayList;

public class ColorPickerPopup extends LinearLayout implements PresetLoadTask.PresetLoadListener, Popup {

    /**
     * Only updateActiveColor checks this for null. Adding a third preset, activating tool 6 and
     * finishing the eye dropper all call it directly, so it must be set before those paths run.
     */
    private ColorPickerListener colorChangeListener;

    private View.OnClickListener presetClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.colorPresets:
                case R.id.colorPresets1:
                    // Toggles the presets page; both header buttons share the toggle.
                    setPresetsPageVisible(presetsPage.getVisibility() != VISIBLE);
                    break;
                case R.id.addPreset:
                case R.id.addPreset1:
                    // The first two user presets can always be added; after that the listener
                    // decides. The name uses the count after adding, so with three presets the new
                    // one is "Preset 4". It becomes active and the list scrolls to it.
                    if (presets.size() < 2 || colorChangeListener.canAddPreset()) {
                        presets.add(new Preset("Preset " + (presets.size() + 1)));
                        presetsAdapter.notifyItemInserted(presets.size() - 1);
                        setActiveColorsPreset(presets.size() - 1);
                        layoutManager.scrollToPosition(presets.size() - 1);
                    }
                    break;
                case R.id.eyeDropper:
                    // Tool 6 is the eye dropper. Its sampled colors come back through
                    // dropperListener.
                    toolManager.selectTool(6);
                    break;
                // Each swatch passes its slot 0..4. onColorChanged either applies the stored color
                // or, on the slot just past the last color, appends the wheel's color.
                case R.id.colorPreset1:
                    onColorChanged(0);
                    break;
                case R.id.colorPreset2:
                    onColorChanged(1);
                    break;
                case R.id.colorPreset3:
                    onColorChanged(2);
                    break;
                case R.id.colorPreset4:
                    onColorChanged(3);
                    break;
                case R.id.colorPreset5:
                    onColorChanged(4);
                    break;
            }
        }
    };

    /**
     * Writes the wheel's current color into the long-pressed slot of the active preset. Returning
     * true consumes the event, so no click follows the long press.
     */
    private View.OnLongClickListener presetLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            switch (v.getId()) {
                case R.id.colorPreset1:
                    updatePresetColor(0, colorWheel.getActiveColor());
                    break;
                case R.id.colorPreset2:
                    updatePresetColor(1, colorWheel.getActiveColor());
                    break;
                case R.id.colorPreset3:
                    updatePresetColor(2, colorWheel.getActiveColor());
                    break;
                case R.id.colorPreset4:
                    updatePresetColor(3, colorWheel.getActiveColor());
                    break;
                case R.id.colorPreset5:
                    updatePresetColor(4, colorWheel.getActiveColor());
                    break;
            }
            return true;
        }
    };

    private ColorPresetAdapter.ColorPresetListener presetAdapterListener = new ColorPresetAdapter.ColorPresetListener() {
        @Override
        public boolean onPresetPressed(int position) {
            return false;
        }

        @Override
        public void onPresetClicked(int position) {
            // Choosing a preset makes it active and closes the list page.
            setActiveColorsPreset(position);
            setPresetsPageVisible(false);
        }

        @Override
        public boolean onPresetLongClicked(final int position) {
            final Preset preset = presetsAdapter.getItem(position);

            // type 1 marks a built-in preset
            final int optionsRes = (1 == preset.type) ? R.array.default_color_presets_option_entries : R.array.user_color_presets_option_entries;
            // The chosen row index maps to copy (0), edit (1) and delete (2), whichever option
            // array is shown.
            new AlertDialog.Builder(getContext())
                    .setItems(optionsRes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0: // Copy Preset
                                    // The copy is appended at the end of the user list, and the
                                    // active preset is not changed.
                                    presets.add(preset.copy());
                                    presetsAdapter.notifyItemInserted(presets.size() - 1);
                                    break;
                                case 1: // Edit Preset
                                    showPresetNameDialog(position);
                                    break;
                                case 2: // Delete Preset
                                    // The adapter is notified after the removal because it shares
                                    // the presets list and must see the new size.
                                    presets.remove(position);
                                    presetsAdapter.notifyItemRemoved(position);
                                    // The first preset left takes over from a deleted active one.
                                    if (preset == activePreset) {
                                        setActiveColorsPreset(0);
                                    }
                                    break;
                            }
                        }
                    })
                    .show();
            return true;
        }
    };

    /**
     * Wheel drags use flags 6 (4 | 2), which set the tool's color and the swatch highlights. The
     * wheel is not set again because it already shows the color. Programmatic changes are ignored,
     * so flag 1 in updateActiveColor cannot loop back here.
     */
    private ColorWheelView.ColorWheelListener colorWheelListener = new ColorWheelView.ColorWheelListener() {
        @Override
        public void onColorChanged(int color, boolean fromUser) {
            if (fromUser) {
                updateActiveColor(color, 6);
            }
        }
    };

    /**
     * When a tool is activated, the wheel and swatches take on that tool's color. Flags -5 leave
     * the tool itself unchanged.
     */
    private ToolManager.ToolListener toolManagerListener = new ToolManager.ToolListener() {
        @Override
        public void onToolActivated(Tool tool) {
            switch (tool.getToolId()) {
                case 10: {
                    TextTool textTool = (TextTool) tool;
                    updateActiveColor(textTool.getColor(), -5);
                    break;
                }
                case 5: {
                    EraseTool eraseTool = (EraseTool) tool;
                    updateActiveColor(eraseTool.getColor(), -5);
                    break;
                }
                case 9: {
                    DrawTool drawTool = (DrawTool) tool;
                    // An inverted draw tool is shown as transparent instead of its stored color.
                    if (drawTool.isInverted()) {
                        updateActiveColor(Color.TRANSPARENT, -5);
                    } else {
                        updateActiveColor(drawTool.getColor(), -5);
                    }
                    break;
                }
                case 6: {
                    // Paired with onComplete in dropperListener, which reports the picker hidden.
                    colorChangeListener.onPickerShown();
                    break;
                }
            }
        }

        // Any tool carrying a color has that color shown again when it is deactivated, without
        // being written back to a tool.
        @Override
        public void onToolDeactivated(Tool tool) {
            if (tool instanceof IntParameter) {
                updateActiveColor(((IntParameter) tool).getColor(), -5);
            }
        }
    };

    private DrawTool.DrawToolListener brushListener = new DrawTool.DrawToolListener() {
        @Override
        public void onBrushIndexChanged(int index) {
            // Index 0 leaves the picker as it is; any other index shows the draw tool's color.
            if (index != 0) {
                updateActiveColor(brushTool.getColor(), -5);
            }
        }
    };

    private EyeDropperTool.EyeDropperListener dropperListener = new EyeDropperTool.EyeDropperListener() {
        @Override
        public void onColorChanged(int color) {
            // Flag 1 moves only the wheel for each sampled color. The tool and swatch highlights
            // stay as they were, but the listener is still notified.
            updateActiveColor(color, 1);
        }

        @Override
        public void onComplete(boolean cancelled) {
            colorChangeListener.onPickerHidden();
        }
    };

    /**
     * Stays false until onPresetsLoaded has run.
     */
    private boolean ready;
    private View presetsPage;
    private RecyclerView presetsRecycler;
    private ColorPresetAdapter presetsAdapter;
    /**
     * Holds only the user presets; defaults go to the adapter separately. The adapter holds this
     * same list, so every change to it is followed by a notify call.
     */
    private final ArrayList<Preset> presets;
    private LinearLayoutManager layoutManager;
    private ColorWheelView colorWheel;
    private PresetColorView[] presetViews;
    private PresetLoadTask presetStore;
    /**
     * Null until onPresetsLoaded; swatch actions log a warning and return while it is null.
     */
    private Preset activePreset;
    private ToolManager toolManager;
    private DrawTool brushTool;

    public ColorPickerPopup(Context context) {
        this(context, null);
    }

    public ColorPickerPopup(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.popup_color_picker, this, true);
        presetsPage = findViewById(R.id.colorPresetsPage);
        presetsRecycler = findViewById(R.id.presetsList);

        presets = new ArrayList<>();
        presetsAdapter = new ColorPresetAdapter(presets, presetAdapterListener);
        presetsRecycler.setAdapter(presetsAdapter);

        layoutManager = new LinearLayoutManager(context);
        presetsRecycler.setLayoutManager(layoutManager);

        colorWheel = findViewById(R.id.colorWheel);
        colorWheel.setOnColorChangedListener(colorWheelListener);

        findViewById(R.id.addPreset).setOnClickListener(presetClickListener);
        findViewById(R.id.addPreset).setOnClickListener(presetClickListener);
        findViewById(R.id.colorPresets).setOnClickListener(presetClickListener);
        findViewById(R.id.addPreset1).setOnClickListener(presetClickListener);
        findViewById(R.id.colorPresets1).setOnClickListener(presetClickListener);
        findViewById(R.id.eyeDropper).setOnClickListener(presetClickListener);

        presetViews = new PresetColorView[5];
        presetViews[0] = findViewById(R.id.colorPreset1);
        presetViews[1] = findViewById(R.id.colorPreset2);
        presetViews[2] = findViewById(R.id.colorPreset3);
        presetViews[3] = findViewById(R.id.colorPreset4);
        presetViews[4] = findViewById(R.id.colorPreset5);
        for (int i = 0; i < presetViews.length; i++) {
            presetViews[i].setOnClickListener(presetClickListener);
            presetViews[i].setOnLongClickListener(presetLongClickListener);
        }

        // Loaded presets come back through onPresetsLoaded on this object.
        presetStore = new PresetLoadTask(this);
        presetStore.load();
    }

    public void setOnColorChangedListener(ColorPickerListener listener) {
        colorChangeListener = listener;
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
        // Skipped until onPresetsLoaded has run, so the list is never saved before it is filled.
        // The save runs off the UI thread, on a copy of the list that the UI thread may change.
        if (ready) {
            final ArrayList<Preset> saved = new ArrayList<>(presets);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    UserPresets.save(saved, activePreset);
                }
            }).start();
        }
    }

    public void setToolManager(ToolManager toolManager) {
        toolManager.addListener(toolManagerListener);
        this.toolManager = toolManager;

        // The draw tool listener lets brush index changes refresh the picker's color.
        brushTool = (DrawTool) toolManager.getTool(9);
        brushTool.addListener(brushListener);

        EyeDropperTool dropperTool = (EyeDropperTool) toolManager.getTool(6);
        dropperTool.setEyeDropperListener(dropperListener);

        // Flags -5: the wheel and swatches show the active tool's color, which is left unchanged.
        if (toolManager.getActiveTool() instanceof IntParameter) {
            updateActiveColor(((IntParameter) toolManager.getActiveTool()).getColor(), -5);
        }
    }

    @Override
    public void onPresetsLoaded(ArrayList<Preset> user, ArrayList<Preset> _default, Preset active) {
        activePreset = active;

        presets.clear();
        presets.addAll(user);
        presetsAdapter.setDefaultPresets(_default);

        updatePresetViews(activePreset);

        ready = true;
    }

    /**
     * The slot equal to the color count is the add slot drawn by updatePresetViews. With three
     * colors, slot 3 shows the plus icon, and clicking it appends the wheel color so the plus
     * moves to slot 4. Slots past that are disabled and send no clicks.
     */
    private void onColorChanged(int position) {
        if (null == activePreset) {
            Log.w("ColorPickerPopup", "No active color preset!");
            return;
        }

        if (position == activePreset.colors.size()) { // Add new color button
            activePreset.colors.add(colorWheel.getActiveColor());
            updatePresetViews(activePreset);
            presetsAdapter.notifyDataSetChanged();
        } else {
            int color = activePreset.colors.get(position);
            // Flags 7 set all three: wheel, tool and swatch highlights.
            updateActiveColor(color, 7);
        }
    }

    private void setPresetsPageVisible(boolean visible) {
        presetsPage.setVisibility(visible ? VISIBLE : GONE);
    }

    private void setActiveColorsPreset(int position) {
        activePreset = presetsAdapter.getItem(position);
        updatePresetViews(activePreset);
    }

    /**
     * Only slots that hold a color are handled; a long press on the add slot or an empty slot does
     * nothing. Only presets of type 0 are edited. Highlights are recomputed against the new color,
     * so every slot holding that color lights up, including the updated one.
     */
    private void updatePresetColor(int position, int color) {
        if (null == activePreset) {
            Log.w("ColorPickerPopup", "No active color preset!");
            return;
        }

        Preset preset = activePreset;
        final int count = preset.colors.size();
        if (position < count) {
            if (preset.type == 0) {

                preset.colors.set(position, color);

                presetViews[position].setColor(color);

                for (int i = 0; i < presetViews.length; i++) {
                    if (i < count) {
                        presetViews[i].setActivated(color == preset.colors.get(i));
                    } else {
                        presetViews[i].setActivated(false);
                    }
                }

                presetsAdapter.notifyDataSetChanged();

                Toast.makeText(getContext(), "Preset color updated!", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getContext(), "Can't change default presets!", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The new name is applied only on Save, and any text, empty included, is accepted.
     */
    private void showPresetNameDialog(final int position) {
        final Preset preset = presetsAdapter.getItem(position);

        final int padding = getContext().getResources().getDimensionPixelSize(R.dimen.alert_dialog_edittext_padding);

        final EditText input = new EditText(getContext());
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        input.setMaxLines(1);
        input.setText(preset.name);
        input.setHint(R.string.dialog_hint_preset_name);
        new AlertDialog.Builder(getContext())
                .setView(input, padding, padding, padding, 0)
                .setPositiveButton(R.string.dialog_action_save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        preset.name = input.getText().toString();
                        presetsAdapter.notifyItemChanged(position);
                    }
                })
                .setNegativeButton(R.string.dialog_action_cancel, null)
                .show();
    }

    /**
     * Each view is reset first, then filled. The first count views show colors and are highlighted
     * when they equal the wheel color, and the view at index count shows the add icon. With two
     * colors, views 0 and 1 show colors, view 2 shows the plus, and views 3 and 4 stay blank and
     * disabled. With five colors there is no add slot.
     */
    private void updatePresetViews(Preset preset) {
        final int count = preset.colors.size();
        PresetColorView[] views = presetViews;
        for (int i = 0; i < views.length; i++) {
            views[i].setColor(Color.TRANSPARENT);
            views[i].setImageDrawable(null);
            views[i].setActivated(false);
            views[i].setEnabled(false);
            if (i < count) {
                int color = preset.colors.get(i);
                views[i].setEnabled(true);
                views[i].setColor(color);
                views[i].setActivated(colorWheel.getActiveColor() == color);
            } else if (i == count) {
                views[i].setEnabled(true);
                views[i].setImageResource(R.drawable.ic_add_black_24dp);
            }
        }
    }

    // viewFlag bits: 1 = color wheel, 4 = active tool, 2 = preset views
    private void updateActiveColor(int color, int viewFlag) {
        Log.i("ColorPickerPopup", "updateActiveColor() -> color=" + color + " updateFlags=" + viewFlag);
        // The bits are tested separately, so 6 sets the tool and highlights, 7 sets everything and
        // 1 sets only the wheel. -5 in two's complement is ...11111011, which sets bits 1 and 2
        // and clears bit 4.
        if ((viewFlag & 1) != 0) {
            colorWheel.setActiveColor(color);
        }
        if ((viewFlag & 4) != 0) {
            Tool tool = toolManager.getActiveTool();
            // A tool without a color parameter is left alone.
            if (tool instanceof IntParameter) {
                ((IntParameter) tool).setColor(color);
            }
        }
        // Only the views holding colors are updated; the add slot and empty slots keep their
        // state.
        if ((viewFlag & 2) != 0 && null != activePreset) {
            final int count = activePreset.colors.size();
            for (int i = 0; i < count; i++) {
                boolean activated = (color == activePreset.colors.get(i));
                presetViews[i].setActivated(activated);
            }
        }
        // The listener hears every call, whatever the flags.
        if (null != colorChangeListener) {
            colorChangeListener.onColorChanged(color);
        }
    }

    /**
     * onPickerShown and onPickerHidden bracket eye-dropper use. canAddPreset is asked only once
     * two user presets exist.
     */
    public interface ColorPickerListener {

        void onPickerShown();

        void onColorChanged(int color);

        void onPickerHidden();

        boolean canAddPreset();

    }

}
