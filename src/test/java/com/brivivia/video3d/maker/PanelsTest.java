/*
 * Robolectric tests that open the demo project on the stage, drive each drawing panel through its
 * popup window, and check the tool objects and the pixels of the current frame. openTheDemo waits
 * until the stage shows the demo's four frames and the canvas accepts input, and keeps the canvas
 * and its ToolManager for all tests. Panel views are looked up only in the latest popup, so a test
 * opens a panel with click before tap, slide or touch reach it. Strokes go through drag; painted
 * and alphaAt read the results, and tearDown destroys the stage and resets AppHost.
 */
package com.brivivia.video3d.maker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.Layout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.brivivia.video3d.maker.canvas.CanvasView;
import com.brivivia.video3d.maker.canvas.ToolManager;
import com.brivivia.video3d.maker.canvas.tool.DrawTool;
import com.brivivia.video3d.maker.canvas.tool.TextTool;
import com.brivivia.video3d.maker.prefs.AppPrefs;
import com.brivivia.video3d.maker.widget.ColorWheelView;
import com.brivivia.video3d.maker.widget.adapter.ColorPresetAdapter;
import com.vblast.fclib.layers.LayersManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

/**
 * The stage's panels (brush, eraser, colour, text, ruler shapes, layers), each job started from
 * home on the demo project.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PanelsTest {
    private ActivityController<ActivityStage> controller;
    private ActivityStage stage;
    /**
     * The stage's canvas; drag sends touches to it and frame() reads its bitmap.
     */
    private CanvasView canvas;
    private ToolManager tools;

    @Before
    public void openTheDemo() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity home = AppHost.launchToHome();
        AppPrefs.shouldShowCoachMark(102);
        ListView list = (ListView) home.findViewById(R.id.projectList);
        AppHost.waitFor(() -> list.getCount() > 0);
        shadowOf(list).performItemClick(0);
        Intent intent = shadowOf(home).getNextStartedActivity();
        controller = AppHost.startStage(intent);
        stage = controller.get();
        canvas = (CanvasView) stage.findViewById(R.id.canvas);
        // The canvas's private drawInputDisabled flag is read by reflection; setup waits until it
        // is false so the first stroke is not dropped.
        Field loading = CanvasView.class.getDeclaredField("drawInputDisabled");
        loading.setAccessible(true);
        // The subtitle ending "-04" means the demo's four frames are loaded.
        AppHost.waitFor(() -> ((TextView) stage.findViewById(R.id.subTitle1)).getText().toString().endsWith("-04")
                && !getBoolean(loading, canvas));
        tools = canvas.getToolManager();
    }

    /**
     * Turns the checked IllegalAccessException into an AssertionError so the read can be used
     * inside a waitFor lambda.
     */
    private static boolean getBoolean(Field field, Object owner) {
        try {
            return field.getBoolean(owner);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        AppHost.reset();
    }

    private void click(int id) {
        stage.findViewById(id).performClick();
        AppHost.waitFor(() -> true);
    }

    private static PopupWindow popup() {
        // Panels open as popup windows; only the most recent one is searched, so an earlier panel
        // that is still showing cannot be reached.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private static View panel(int id) {
        return popup().getContentView().findViewById(id);
    }

    private static void tap(int id) {
        assertTrue(panel(id).performClick());
        AppHost.waitFor(() -> true);
    }

    private Bitmap frame() {
        // The bitmap of the frame being drawn, taken from the canvas's sync object.
        return canvas.getCanvasSync().frameBitmap;
    }

    private int alphaAt(int x, int y) {
        return Color.alpha(frame().getPixel(x, y));
    }

    /**
     * Counts pixels with non-zero alpha; a cleared frame gives 0, and a wider stroke gives a
     * larger count.
     */
    private int painted() {
        Bitmap b = frame();
        int[] p = new int[b.getWidth() * b.getHeight()];
        b.getPixels(p, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        int n = 0;
        for (int c : p) if (Color.alpha(c) != 0) n++;
        return n;
    }

    /** A finger drag through canvas points (x0,y0), (x1,y1), ... */
    private void drag(float... xy) {
        // mapPoints turns the canvas points into view coordinates in place through the
        // controller's matrix, so callers can give canvas positions.
        canvas.getCanvasSync().getController().matrix.mapPoints(xy);
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < xy.length; i += 2) {
            // The first pair goes down, the last goes up and the rest move: four points give DOWN,
            // MOVE, MOVE, UP.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // i steps by 2, so event times rise by 16 ms per point.
            MotionEvent e = MotionEvent.obtain(t, t + i * 8, action, xy[i], xy[i + 1], 0);
            canvas.dispatchTouchEvent(e);
            e.recycle();
        }
        AppHost.waitFor(() -> true);
    }

    /** A finger on a panel's view: down, move and up at that fraction of its width, or down only. */
    private static void touch(View v, float fraction, boolean lift) {
        // x runs across the content area inside the padding: width 200 with padding 10 on each
        // side and fraction 0.5 gives 10 + 0.5 × 180 = 100; y is the vertical middle.
        float x = v.getPaddingLeft() + fraction * (v.getWidth() - v.getPaddingLeft() - v.getPaddingRight());
        long t = SystemClock.uptimeMillis();
        // Without lift only DOWN is sent; the colour wheel test uses this.
        int[] actions = lift ? new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP} : new int[]{MotionEvent.ACTION_DOWN};
        for (int action : actions) {
            MotionEvent e = MotionEvent.obtain(t, t, action, x, v.getHeight() / 2f, 0);
            v.dispatchTouchEvent(e);
            e.recycle();
        }
        AppHost.waitFor(() -> true);
    }

    private static void slide(int id, float fraction) {
        touch(panel(id), fraction, true);
    }

    @Test
    public void brushTypeSizeAndOpacityChangeTheNextStroke() {
        DrawTool pen = (DrawTool) tools.getTool(9);
        click(R.id.btnPen);
        // The opacity controls stay hidden until pentype_3 is picked, which sets brush index 2.
        assertEquals(View.GONE, panel(R.id.penOpacityBlock).getVisibility());
        tap(R.id.pentype_3);
        assertEquals(2, pen.getBrushIndex());
        assertEquals(View.VISIBLE, panel(R.id.penOpacityBlock).getVisibility());
        slide(R.id.penSizeSeekBar, 0.2f);
        drag(300, 40, 330, 40, 360, 40, 390, 40);
        int thin = painted();
        click(R.id.btnUndo);
        // Waits until undo has taken the thin stroke away, so the next count starts from the same
        // frame.
        AppHost.waitFor(() -> painted() < thin);
        slide(R.id.penSizeSeekBar, 1f);
        // A full slide gives size 10 and full opacity, so the same path paints more pixels, and
        // they are fully opaque (alpha 255).
        assertEquals(10f, pen.getSize(), 0.001f);
        slide(R.id.penOpacitySeekBar, 1f);
        assertEquals(1f, pen.getOpacity(), 0.001f);
        drag(300, 40, 330, 40, 360, 40, 390, 40);
        assertTrue(painted() > thin);
        assertEquals(255, alphaAt(330, 40));
    }

    @Test
    public void eraserSizeBlurAndClearAllWithUndo() {
        DrawTool pen = (DrawTool) tools.getTool(9);
        drag(300, 40, 330, 40, 360, 40, 390, 40);
        click(R.id.btnEraser);
        click(R.id.btnEraser);
        slide(R.id.penSizeSeekBar, 1f);
        // The eraser's size is read as the stylus size of the same DrawTool; blur is checked
        // within 0.02 of half.
        assertEquals(10f, pen.getStylusSize(), 0.001f);
        slide(R.id.penBlurSeekBar, 0.5f);
        assertEquals(0.5f, pen.getBlur(), 0.02f);
        // Clear all empties the frame, and undo must bring the stroke back at (330, 40).
        tap(R.id.clearAll);
        assertEquals(0, painted());
        click(R.id.btnUndo);
        AppHost.waitFor(() -> alphaAt(330, 40) > 0);
    }

    private DrawTool showColours() {
        click(R.id.btnColorPicker);
        // The panel counts as loaded once its first preset swatch is enabled.
        AppHost.waitFor(() -> panel(R.id.colorPreset1).isEnabled());
        return (DrawTool) tools.getTool(9);
    }

    private int chip() {
        // The colour of the active-colour chip on the stage, read from its ColorDrawable
        // background.
        return ((ColorDrawable) stage.findViewById(R.id.colorPickerActiveColor).getBackground()).getColor();
    }

    @Test
    public void colourWheelSetsThePenColour() {
        DrawTool pen = showColours();
        ColorWheelView wheel = (ColorWheelView) panel(R.id.colorWheel);
        // A press at the far right and vertical middle of the wheel, without lifting, gives pure
        // red, and the pen and the stage chip follow.
        touch(wheel, 1f, false);
        assertEquals(Color.RED, wheel.getActiveColor());
        assertEquals(Color.RED, pen.getColor());
        assertEquals(Color.RED, chip());
    }

    @Test
    public void swatchesUseAddAndOverwriteColours() {
        DrawTool pen = showColours();
        tap(R.id.colorPreset3);
        assertEquals(0xFFE53935, pen.getColor());
        assertTrue(panel(R.id.colorPreset3).isActivated());
        // A long press on a default swatch does not overwrite it and shows a toast instead.
        assertTrue(panel(R.id.colorPreset1).performLongClick());
        assertEquals("Can't change default presets!", ShadowToast.getTextOfLatestToast());

        tap(R.id.addPreset);
        ColorWheelView wheel = (ColorWheelView) panel(R.id.colorWheel);
        wheel.setActiveColor(Color.BLUE);
        // After addPreset, the first tap on colorPreset1 takes the wheel's blue and enables
        // colorPreset2; the next tap applies blue to the pen.
        tap(R.id.colorPreset1);
        assertTrue(panel(R.id.colorPreset2).isEnabled());
        tap(R.id.colorPreset1);
        assertEquals(Color.BLUE, pen.getColor());
        wheel.setActiveColor(Color.GREEN);
        // Unlike the default swatch earlier, this slot now accepts a long-press overwrite with the
        // wheel's green.
        assertTrue(panel(R.id.colorPreset1).performLongClick());
        assertEquals("Preset color updated!", ShadowToast.getTextOfLatestToast());
        tap(R.id.colorPreset1);
        assertEquals(Color.GREEN, pen.getColor());
    }

    private static RecyclerView presets() {
        // Opens the presets page and gives back its list of presets.
        tap(R.id.colorPresets);
        assertEquals(View.VISIBLE, panel(R.id.colorPresetsPage).getVisibility());
        return (RecyclerView) panel(R.id.presetsList);
    }

    /** Long-presses the preset at that position, picks the option and gives the dialog on top. */
    private static AlertDialog presetOption(RecyclerView list, int position, int option) {
        assertTrue(list.getLayoutManager().findViewByPosition(position).performLongClick());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, option, option);
        AppHost.waitFor(() -> true);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Depth-first search of the view tree; returns the first EditText found, or null.
     */
    private static EditText editText(View v) {
        if (v instanceof EditText) return (EditText) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText e = editText(((ViewGroup) v).getChildAt(i));
            if (e != null) return e;
        }
        return null;
    }

    @Test
    public void presetsAddCopyRenameAndDelete() {
        showColours();
        RecyclerView list = presets();
        ColorPresetAdapter adapter = (ColorPresetAdapter) list.getAdapter();
        // Counts are relative to builtIn, the presets present before this test adds any.
        int builtIn = adapter.getItemCount();
        tap(R.id.addPreset1);
        assertEquals(builtIn + 1, adapter.getItemCount());

        presetOption(list, 0, 0);
        assertEquals(builtIn + 2, adapter.getItemCount());

        AlertDialog name = presetOption(list, 1, 1);
        editText(name.getWindow().getDecorView()).setText("Sky");
        name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.waitFor(() -> true);
        assertEquals("Sky", adapter.getItem(1).name);

        // Deleting the preset at 0 shifts the renamed one from 1 to 0.
        presetOption(list, 0, 2);
        assertEquals(builtIn + 1, adapter.getItemCount());
        assertEquals("Sky", adapter.getItem(0).name);
    }

    @Test
    public void aThirdPresetAsksForTheUpgradeAndAddsNothing() {
        showColours();
        Dialog before = ShadowDialog.getLatestDialog();
        tap(R.id.addPreset);
        tap(R.id.addPreset);
        // The two addPreset taps on the colour panel open no new dialog, so the latest dialog is
        // still the one from before.
        assertSame(before, ShadowDialog.getLatestDialog());
        RecyclerView list = presets();
        int count = list.getAdapter().getItemCount();
        tap(R.id.addPreset1);
        AlertDialog upgrade = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(upgrade.isShowing());
        // addPreset1 on the presets page shows the upgrade message instead and leaves the count
        // unchanged.
        assertEquals(stage.getString(R.string.dialog_message_upgrade),
                ((TextView) upgrade.findViewById(android.R.id.message)).getText().toString());
        assertEquals(count, list.getAdapter().getItemCount());
    }

    @Test
    public void textPanelSetsFontSizeOpacityAndAlignment() {
        click(R.id.btnText);
        click(R.id.btnText);
        TextTool text = (TextTool) tools.getTool(10);
        ((Spinner) panel(R.id.fontSpinner)).setSelection(3);
        AppHost.waitFor(() -> true);
        assertEquals(TextTool.FontFamily.SERIF, text.getFont());
        slide(R.id.textSizeSeekBar, 1f);
        assertEquals(300, text.getSize());
        slide(R.id.textOpacitySeekBar, 0.5f);
        // Half of 255 is 127.5, so 127 is checked with a tolerance of 4.
        assertEquals(127, text.getAlpha(), 4);
        tap(R.id.textAlignRight);
        assertEquals(Layout.Alignment.ALIGN_OPPOSITE, text.getAlignment());
        assertTrue(panel(R.id.textAlignRight).isSelected());
    }

    @Test
    public void rulerShapeConstrainsTheStroke() {
        DrawTool pen = (DrawTool) tools.getTool(9);
        // A long press on the ruler button turns on the pen's overlay; the ellipse shape sets pen
        // tool 2 and the line shape sets 1.
        assertTrue(stage.findViewById(R.id.btnRuler).performLongClick());
        AppHost.waitFor(() -> true);
        assertTrue(pen.isOverlayEnabled());
        tap(R.id.shapeEllipse);
        assertEquals(2, pen.getTool());
        tap(R.id.shapeLine);
        assertEquals(1, pen.getTool());
        // The zigzag alternates between y = 330 and y = 250.
        drag(100, 330, 200, 250, 300, 330, 400, 250, 500, 330);
        // the zigzag is drawn along the horizontal ruler, at the height it started
        assertNotEquals(0, alphaAt(200, 330));
        assertEquals(0, alphaAt(200, 250));
    }

    /** A stroke on the active layer, which must leave the frame as it was. */
    private void strokeLeavesTheFrame() {
        AppHost.waitFor(() -> true);
        // Uses the same stroke as the other tests, so an unchanged count means the stroke never
        // reached the frame.
        int before = painted();
        drag(300, 40, 330, 40, 360, 40, 390, 40);
        assertEquals(before, painted());
    }

    @Test
    public void layersAddSelectHideLockOpacityAndRemoveAfterConfirm() throws Exception {
        // The stage's private LayersManager is read by reflection to check the layer count, the
        // active layer and opacity.
        Field field = ActivityStage.class.getDeclaredField("mLayersManager");
        field.setAccessible(true);
        LayersManager layers = (LayersManager) field.get(stage);
        click(R.id.btnLayer);
        tap(R.id.addLayer);
        assertEquals(2, layers.getLayersCount());
        assertEquals("2", ((TextView) stage.findViewById(R.id.tvLayerNum)).getText().toString());
        ViewGroup list = (ViewGroup) panel(R.id.layersList);
        // Clicking the list's second row makes layer 0 active, so rows run opposite to layer order
        // and row 1 is the bottom layer.
        list.getChildAt(1).performClick();
        AppHost.waitFor(() -> true);
        assertEquals(0, layers.getActiveLayerNumber());
        View bottom = ((ViewGroup) panel(R.id.layersList)).getChildAt(1);
        // A hidden layer takes no paint; it is shown again, then locked, and a locked layer takes
        // none either.
        bottom.findViewById(R.id.layerVisible).performClick();
        strokeLeavesTheFrame();
        bottom.findViewById(R.id.layerVisible).performClick();
        bottom.findViewById(R.id.layerLock).performClick();
        strokeLeavesTheFrame();
        touch(bottom.findViewById(R.id.layerOpacity), 0.5f, true);
        // The opacity slider set halfway gives 0.5 on the layer at position 0, within 0.02.
        assertEquals(0.5f, layers.getLayerByPosition(0).opacity, 0.02f);

        bottom.findViewById(R.id.layerRemove).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // Cancelling the confirmation keeps both layers; only the positive button removes one,
        // leaving one layer and one row.
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(2, layers.getLayersCount());
        bottom.findViewById(R.id.layerRemove).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.waitFor(() -> true);
        assertEquals(1, layers.getLayersCount());
        assertEquals(1, ((ViewGroup) panel(R.id.layersList)).getChildCount());
    }
}
