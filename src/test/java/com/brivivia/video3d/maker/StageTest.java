/*
 * Tests the drawing stage on the demo project: drawing tools, undo and clipboard, the timeline and
 * frame menus, playback, layers, settings that change input, and projects that can't be opened.
 * open launches home, marks the stage's coach mark as seen if asked to, taps the first project and
 * starts the stage through AppHost.startStage. It then waits until the timeline holds five items,
 * the frame label ends in "-04" and the canvas takes input again. Touch helpers map canvas
 * coordinates through the canvas controller's matrix before sending them, so the points in tests
 * are canvas pixels that can be checked on frameBitmap. The label, the timeline item count and the
 * private drawInputDisabled flag are what tests wait on; tearDown destroys a stage still alive,
 * then resets AppHost.
 */
package com.brivivia.video3d.maker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brivivia.video3d.maker.app.AppSession;
import com.brivivia.video3d.maker.canvas.CanvasView;
import com.brivivia.video3d.maker.canvas.tool.DrawTool;
import com.brivivia.video3d.maker.canvas.tool.EyeDropperTool;
import com.brivivia.video3d.maker.clipboard.Clipboard;
import com.brivivia.video3d.maker.prefs.AppPrefs;
import com.brivivia.video3d.maker.projects.ProjectsManager;
import com.brivivia.video3d.maker.projects.db.model.ProjectInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;

/**
 * The drawing stage: each job starts from home with the demo project (4 frames, one layer).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StageTest {
    private ActivityController<ActivityStage> controller;
    private ActivityStage stage;
    private CanvasView canvas;

    @Before
    public void mountStorage() {
        // Each test sees external storage as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() {
        // controller stays null in tests that never call open. The isDestroyed check avoids
        // destroying again a stage that a test has already destroyed.
        if (null != controller && !stage.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        AppHost.reset();
    }

    /** Opens the demo project from home and waits until a frame is on the canvas. */
    private void open(boolean coachMarks) {
        Activity home = AppHost.launchToHome();
        if (!coachMarks) {
            // asked once, the stage's coach marks count as seen
            AppPrefs.shouldShowCoachMark(102);
        }
        ListView list = (ListView) home.findViewById(R.id.projectList);
        // The project list fills in asynchronously, so the tap waits for a row.
        AppHost.waitFor(() -> list.getCount() > 0);
        shadowOf(list).performItemClick(0);
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(ActivityStage.class.getName(), intent.getComponent().getClassName());
        controller = AppHost.startStage(intent);
        stage = controller.get();
        canvas = (CanvasView) stage.findViewById(R.id.canvas);
        // Five timeline items are the four frames plus the add-frame item (see frameCount).
        AppHost.waitFor(() -> timeline().getAdapter().getItemCount() == 5 && label().getText().toString().endsWith("-04") && !loading());
    }

    private RecyclerView timeline() {
        return (RecyclerView) stage.findViewById(R.id.timeline);
    }

    private TextView label() {
        return (TextView) stage.findViewById(R.id.subTitle1);
    }

    private void click(int id) {
        stage.findViewById(id).performClick();
        AppHost.waitFor(() -> true);
    }

    private Bitmap frame() {
        // Each read goes through frameBitmap, so checks see the current frame's bitmap.
        return canvas.getCanvasSync().frameBitmap;
    }

    private int alphaAt(int x, int y) {
        return Color.alpha(frame().getPixel(x, y));
    }

    /** A drag through canvas points (x0,y0), (x1,y1), ..., sent to the canvas view. */
    private void drag(int toolType, float... xy) {
        // mapPoints rewrites the caller's array in place, so after a drag it holds view
        // coordinates; picksAColourWithTheEyeDropper depends on this.
        canvas.getCanvasSync().getController().matrix.mapPoints(xy);
        long t = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] pointer = {new MotionEvent.PointerProperties()};
        pointer[0].toolType = toolType;
        for (int i = 0; i < xy.length; i += 2) {
            // The first pair is a DOWN and the last an UP. With just one pair there is only a
            // DOWN, so the finger stays held; two equal pairs make a tap.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords()};
            at[0].x = xy[i];
            at[0].y = xy[i + 1];
            at[0].pressure = 1;
            // Event times step 8 ms per array index, so 16 ms per point, with full pressure and
            // the given tool type.
            MotionEvent e = MotionEvent.obtain(t, t + i * 8, action, 1, pointer, at, 0, 0, 1, 1, 0, 0, 0, 0);
            canvas.dispatchTouchEvent(e);
            e.recycle();
        }
        AppHost.waitFor(() -> true);
    }

    private void stroke() {
        // A horizontal stroke along y 40 from x 300 to 390; tests check the point (330, 40) on it.
        drag(MotionEvent.TOOL_TYPE_FINGER, 300, 40, 330, 40, 360, 40, 390, 40);
    }

    private int[] pixels() {
        Bitmap b = frame();
        int[] p = new int[b.getWidth() * b.getHeight()];
        b.getPixels(p, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return p;
    }

    private int frameCount() {
        // The last timeline item adds frames rather than showing one, so it is left out of the
        // count.
        return timeline().getAdapter().getItemCount() - 1;
    }

    /** The list dialog on top, with the given item chosen. */
    private void choose(int item) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = dialog.getListView();
        // getChildAt assumes the item is already laid out in the dialog's list.
        items.performItemClick(items.getChildAt(item), item, item);
        AppHost.waitFor(() -> true);
    }

    /** Waits until the frame with this label is loaded on the canvas. */
    private void waitForLabel(String text) {
        AppHost.waitFor(() -> text.equals(label().getText().toString()) && !loading());
    }

    /** While a frame loads, the canvas takes no drawing. */
    private boolean loading() {
        try {
            // drawInputDisabled is private in CanvasView, so it is read by reflection; a failed
            // lookup fails the test as an AssertionError.
            Field locked = CanvasView.class.getDeclaredField("drawInputDisabled");
            locked.setAccessible(true);
            return locked.getBoolean(canvas);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void opensTheDemoAndShowsItsCoachMarksOnce() {
        open(true);
        assertEquals("Demo", ((TextView) stage.findViewById(R.id.title)).getText().toString());
        // The stage first shows frame 4 of 4.
        assertEquals("04-04", label().getText().toString());
        assertTrue(stage.findViewById(R.id.btnPen).isSelected());
        // The coach marks are started after a delay, so the looper is run 400 ms ahead.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        ShadowActivity.IntentForResult coachMarks = shadowOf(stage).getNextStartedActivityForResult();
        assertEquals(ActivityCoachMarks.class.getName(), coachMarks.intent.getComponent().getClassName());
        assertEquals(102, coachMarks.intent.getIntExtra("coach_mark_id", 0));
        shadowOf(stage).receiveResult(coachMarks.intent, Activity.RESULT_OK, null);
        // Once the coach marks return, the stage moves to frame 1.
        waitForLabel("01-04");
        assertFalse(AppPrefs.shouldShowCoachMark(102));
    }

    @Test
    public void drawsAPenStroke() {
        open(false);
        assertEquals(0, alphaAt(330, 40));
        stroke();
        assertTrue(alphaAt(330, 40) > 0);
        // The stroke adds an undo step, so Undo becomes enabled.
        assertTrue(stage.findViewById(R.id.btnUndo).isEnabled());
    }

    @Test
    public void erasesTheStroke() {
        open(false);
        stroke();
        click(R.id.btnEraser);
        assertTrue(stage.findViewById(R.id.btnEraser).isSelected());
        // With the eraser selected, the colour button is disabled.
        assertFalse(stage.findViewById(R.id.btnColorPicker).isEnabled());
        stroke();
        assertEquals(0, alphaAt(330, 40));
    }

    @Test
    public void fillsAnEmptyRegion() {
        open(false);
        click(R.id.btnFill);
        assertTrue(stage.findViewById(R.id.btnFill).isSelected());
        // Two equal points make a tap in an empty area.
        drag(MotionEvent.TOOL_TYPE_FINGER, 600, 340, 600, 340);
        // The fill runs on its own thread, so the nearby point is polled until it is painted.
        AppHost.waitFor(() -> alphaAt(630, 350) > 0);
    }

    @Test
    public void lassoesARegionAndMovesIt() {
        open(false);
        stroke();
        click(R.id.btnLasso);
        // A closed path around the rectangle x 290 to 400 and y 30 to 50 encloses the stroke at y
        // 40.
        drag(MotionEvent.TOOL_TYPE_FINGER, 290, 30, 400, 30, 400, 50, 290, 50, 290, 31);
        assertEquals(8, canvas.getToolManager().getActiveToolId());
        // Ten d-pad presses move the selection; the stroke, drawn at y 40, is then checked 50 px
        // lower, at y 90.
        for (int i = 0; i < 10; i++) {
            stage.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        }
        assertEquals(0, alphaAt(330, 40));
        assertTrue(alphaAt(330, 90) > 0);
    }

    @Test
    public void placesTextThroughTheInsertTextDialog() {
        open(false);
        click(R.id.btnText);
        assertTrue(stage.findViewById(R.id.btnText).isSelected());
        int[] before = pixels();
        // A tap with the text tool opens the insert-text dialog.
        drag(MotionEvent.TOOL_TYPE_FINGER, 100, 100, 100, 100);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.text)).setText("Hello");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.waitFor(() -> true);
        // The frame is compared only after this second tap elsewhere.
        drag(MotionEvent.TOOL_TYPE_FINGER, 600, 340, 600, 340);
        assertFalse(Arrays.equals(before, pixels()));
    }

    @Test
    public void picksAColourWithTheEyeDropper() {
        open(false);
        // the default screen (320x470 dp) shows the whole colour button, the tool column's last
        View colour = stage.findViewById(R.id.btnColorPicker);
        Rect shown = new Rect();
        // getGlobalVisibleRect returns true only if part of the button is on screen; the equal
        // heights show it is not cut off.
        assertTrue(colour.getGlobalVisibleRect(shown));
        assertEquals(colour.getHeight(), shown.height());
        click(R.id.btnColorPicker);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.eyeDropper).performClick();
        float[] finger = {630, 350};
        // One point sends only a DOWN, so the finger stays pressed and finger now holds view
        // coordinates.
        drag(MotionEvent.TOOL_TYPE_FINGER, finger);
        // held down, the cursor's disc in the held colour is centred 42 dp above the finger, where the tool samples
        Bitmap cursor = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
        canvas.getToolManager().draw(new android.graphics.Canvas(cursor), null);
        int held = ((EyeDropperTool) canvas.getToolManager().getActiveTool()).getColor();
        float dp = stage.getResources().getDisplayMetrics().density;
        // The disc is centred 42 dp above the finger, and 17 and 67 dp are 25 dp either side of
        // that centre, so both points must be in the held colour.
        assertEquals(held, cursor.getPixel((int) finger[0], (int) (finger[1] - 17 * dp)));
        assertEquals(held, cursor.getPixel((int) finger[0], (int) (finger[1] - 67 * dp)));
        // A new array in canvas coordinates; its DOWN and UP finish the pick at the same canvas
        // point.
        drag(MotionEvent.TOOL_TYPE_FINGER, 630, 350, 630, 350);
        int picked = ((ColorDrawable) stage.findViewById(R.id.colorPickerActiveColor).getBackground()).getColor();
        // baseLayer is read at canvas coordinates, the same point that was tapped.
        assertEquals(canvas.getCanvasSync().baseLayer.getPixel(630, 350), picked);
        // Tool 9, the DrawTool that turnsTheRulerOnAndOff calls pen, takes the picked colour as
        // well.
        assertEquals(picked, ((DrawTool) canvas.getToolManager().getTool(9)).getColor());
    }

    @Test
    public void turnsTheRulerOnAndOff() {
        open(false);
        DrawTool pen = (DrawTool) canvas.getToolManager().getTool(9);
        click(R.id.btnRuler);
        // The ruler shows as an overlay on tool 9.
        assertTrue(pen.isOverlayEnabled());
        assertTrue(stage.findViewById(R.id.btnRuler).isSelected());
        click(R.id.btnRuler);
        assertFalse(pen.isOverlayEnabled());
        assertFalse(stage.findViewById(R.id.btnRuler).isSelected());
    }

    @Test
    public void undoesAndRedoes() {
        open(false);
        stroke();
        click(R.id.btnUndo);
        assertEquals(0, alphaAt(330, 40));
        assertTrue(stage.findViewById(R.id.btnRedo).isEnabled());
        click(R.id.btnRedo);
        assertTrue(alphaAt(330, 40) > 0);
    }

    @Test
    public void copiesAndPastesOntoAnotherFrame() {
        open(false);
        stroke();
        click(R.id.btnCopy);
        // Paste becomes enabled only once the copy is done, so the test waits for it.
        AppHost.waitFor(() -> stage.findViewById(R.id.btnPaste).isEnabled());
        // D-pad right moves to the next frame, which has no stroke.
        stage.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        waitForLabel("02-04");
        assertEquals(0, alphaAt(330, 40));
        click(R.id.btnPaste);
        assertTrue(alphaAt(330, 40) > 0);
    }

    /** Chooses the add-frame behaviour on the add-frame item, then adds a frame with it. */
    private void addFrame(int behaviour, String label) {
        // The add-frame item sits at position frameCount, just after the last frame.
        int add = frameCount();
        // A long press on the add item opens a dialog of add-frame behaviours.
        timeline().getLayoutManager().findViewByPosition(add).performLongClick();
        choose(behaviour);
        // The chosen behaviour is kept in AppSession.
        assertEquals(behaviour, AppSession.getAddFrameBehavior());
        timeline().getLayoutManager().findViewByPosition(add).performClick();
        waitForLabel(label);
    }

    @Test
    public void addsFramesWithEachAddFrameBehaviour() {
        open(false);
        click(R.id.btnLastFrame);
        waitForLabel("04-04");
        stroke();
        click(R.id.btnCopy);
        // The stroke was drawn and copied on frame 4. With behaviours 1 and 2 the new frame shows
        // it at (330, 40); with behaviour 0 it does not.
        addFrame(1, "05-05");
        assertTrue(alphaAt(330, 40) > 0);
        addFrame(0, "06-06");
        assertEquals(0, alphaAt(330, 40));
        addFrame(2, "07-07");
        assertTrue(alphaAt(330, 40) > 0);
    }

    /** A finger drag along the timeline, held still before it lifts. */
    private void dragTimeline(float dx) {
        RecyclerView view = timeline();
        // Starts 10 px inside the timeline's right edge, halfway down.
        float x = view.getWidth() - 10;
        float y = view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Twelve events: a DOWN at i = 0, MOVEs at i = 1 to 10 each adding a tenth of dx, then an
        // UP at i = 11 at the full dx.
        for (int i = 0; i <= 11; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 11 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Events are 100 ms apart, and the UP comes 500 ms late (at 1600 ms against the last
            // move's 1000 ms), so the finger is still when it lifts; for example i = 5 is at x +
            // dx/2, 500 ms in.
            MotionEvent e = MotionEvent.obtain(t, t + i * 100 + (i == 11 ? 500 : 0), action, x + dx * Math.min(i, 10) / 10, y, 0);
            view.dispatchTouchEvent(e);
            e.recycle();
        }
    }

    @Test
    public void browsesTheTimelineAndJumpsToTheEnds() {
        open(false);
        View first = timeline().getLayoutManager().findViewByPosition(0);
        // The drag spans two item pitches, each the item width plus the timeline spacing.
        dragTimeline(-2 * (first.getWidth() + timeline().getResources().getDimensionPixelSize(R.dimen.stage_timeline_spacing)));
        waitForLabel("03-04");
        click(R.id.btnLastFrame);
        waitForLabel("04-04");
        // The last-frame button is hidden while the last frame shows.
        assertEquals(View.GONE, stage.findViewById(R.id.btnLastFrame).getVisibility());
        click(R.id.btnFirstFrame);
        waitForLabel("01-04");
        timeline().getLayoutManager().findViewByPosition(1).performClick();
        waitForLabel("02-04");
        stage.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        waitForLabel("03-04");
    }

    @Test
    public void insertsAndRemovesFramesFromTheTimelineMenu() {
        open(false);
        timeline().getLayoutManager().findViewByPosition(0).performLongClick();
        // Items 0 and 1 of the frame menu each add a frame, so the count goes from 4 to 5 to 6.
        // Item 2 asks for confirmation and then removes one.
        choose(1);
        AppHost.waitFor(() -> frameCount() == 5);
        timeline().getLayoutManager().findViewByPosition(0).performLongClick();
        choose(0);
        AppHost.waitFor(() -> frameCount() == 6);
        timeline().getLayoutManager().findViewByPosition(0).performLongClick();
        choose(2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.waitFor(() -> frameCount() == 5);
    }

    @Test
    public void playsAndStops() {
        open(false);
        click(R.id.btnPreview);
        assertTrue(stage.findViewById(R.id.btnPreview).isSelected());
        // While playing, the label shows the rate instead of the frame.
        assertEquals("04FPS", label().getText().toString());
        // the rate played, reported each second from about a second in, rounds to the project's 4 fps
        long reported = System.nanoTime() + 2_200_000_000L;
        // Waits until 2.2 s have passed or the label changes, whichever comes first.
        AppHost.waitFor(() -> System.nanoTime() > reported || !"04FPS".equals(label().getText().toString()));
        assertEquals("04FPS", label().getText().toString());
        click(R.id.btnPreview);
        assertFalse(stage.findViewById(R.id.btnPreview).isSelected());
        // Stopping goes back to frame 1.
        assertEquals("01-04", label().getText().toString());
    }

    @Test
    public void turnsOnionSkinOnAndOffAndEditsItsSettings() {
        open(false);
        View onion = stage.findViewById(R.id.btnOnion);
        // The starting state is read rather than assumed, so the test works either way.
        boolean on = onion.isSelected();
        click(R.id.btnOnion);
        assertEquals(!on, onion.isSelected());
        assertEquals(!on, AppSession.isOnionEnabled(on));
        // A long press opens the onion settings screen for a result.
        onion.performLongClick();
        ShadowActivity.IntentForResult request = shadowOf(stage).getNextStartedActivityForResult();
        ActivityOnionSettings settings = Robolectric.buildActivity(ActivityOnionSettings.class, request.intent).setup().get();
        ((SeekBar) settings.findViewById(R.id.framesBefore)).setProgress(3);
        // Finishing alone sets RESULT_OK and saves the frames-before value of 3 to AppSession.
        settings.finish();
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        assertEquals(3, AppSession.getOnionFramesBefore());
        shadowOf(stage).receiveResult(request.intent, Activity.RESULT_OK, null);
        AppHost.waitFor(() -> true);
    }

    @Test
    public void resetsTheZoom() {
        open(false);
        TextView zoom = (TextView) stage.findViewById(R.id.subTitle2);
        // Zooms by 2 directly on the canvas, not by touch.
        canvas.getCanvasSync().zoomAt(2f, 10, 10, false);
        AppHost.waitFor(() -> "200%".equals(zoom.getText().toString()));
        // Tapping the zoom label resets the zoom to 100%.
        click(R.id.subTitle2);
        AppHost.waitFor(() -> "100%".equals(zoom.getText().toString()));
    }

    @Test
    public void editsTheProjectAndComesBackReloaded() {
        open(false);
        click(R.id.btnEditProject);
        ShadowActivity.IntentForResult edit = shadowOf(stage).getNextStartedActivityForResult();
        assertEquals(ActivityProjectEditor.class.getName(), edit.intent.getComponent().getClassName());
        // The editor intent carries the project id under "project_id".
        long projectId = edit.intent.getLongExtra("project_id", 0);
        ProjectInfo project = ProjectsManager.getProject(projectId);
        project.name = "Renamed";
        // The rename is written through ProjectsManager before the result is delivered, so the
        // stage reloads the new name.
        ProjectsManager.updateProject(project);
        // result bit 1: the name changed
        shadowOf(stage).receiveResult(edit.intent, 1, new Intent().putExtra("project_id", projectId));
        TextView title = (TextView) stage.findViewById(R.id.title);
        AppHost.waitFor(() -> "Renamed".equals(title.getText().toString()));
    }

    @Test
    public void appliesTheInputTypeSetting() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("draw_input_type_key", "1").putBoolean("stylus_pressure_key", false).commit();
        open(false);
        stroke();
        assertEquals(0, alphaAt(330, 40));
        drag(MotionEvent.TOOL_TYPE_STYLUS, 300, 40, 330, 40, 360, 40, 390, 40);
        assertTrue(alphaAt(330, 40) > 0);
    }

    @Test
    public void keepsTheDrawingAfterLeavingAndReopening() {
        open(false);
        stroke();
        // Back to home finishes the stage, which is then destroyed before the project is opened
        // again.
        click(R.id.btnBackToHome);
        assertTrue(stage.isFinishing());
        controller.pause().stop().destroy();
        AppHost.waitFor(() -> true);
        open(false);
        // Reopening shows the stroke, so it was saved when the stage closed.
        assertTrue(alphaAt(330, 40) > 0);
    }

    @Test
    public void switchesLayersWithTheDpad() {
        open(false);
        click(R.id.btnLayer);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Adding a layer selects it, so the layer label reads 2.
        popup.getContentView().findViewById(R.id.addLayer).performClick();
        AppHost.waitFor(() -> true);
        TextView layer = (TextView) stage.findViewById(R.id.tvLayerNum);
        assertEquals("2", layer.getText().toString());
        // D-pad down moves to layer 1 and d-pad up back to layer 2.
        stage.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        assertEquals("1", layer.getText().toString());
        stage.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        assertEquals("2", layer.getText().toString());
    }

    @Test
    public void closesOnAProjectItCannotOpen() {
        Activity home = AppHost.launchToHome();
        // Project id 0 is rejected at once, with a toast, and the stage finishes.
        ActivityController<ActivityStage> invalid = Robolectric.buildActivity(ActivityStage.class, ActivityStage.newIntent(home, 0)).setup();
        assertEquals(home.getString(R.string.toast_error_invalid_project_id), ShadowToast.getTextOfLatestToast());
        assertTrue(invalid.get().isFinishing());
        invalid.pause().stop().destroy();

        // Id 999 matches no saved project, so the stage warns that files are missing instead.
        ActivityController<ActivityStage> missing = Robolectric.buildActivity(ActivityStage.class, ActivityStage.newIntent(home, 999)).setup();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(home.getString(R.string.dialog_warn_missing_files),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The neutral button closes the stage.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        AppHost.waitFor(() -> missing.get().isFinishing());
        missing.pause().stop().destroy();
    }

    @Test
    public void pasteWithAnEmptyClipboardSaysSo() {
        // a new process starts with nothing copied
        Clipboard.setSnapshot(null);
        open(false);
        assertFalse(stage.findViewById(R.id.btnPaste).isEnabled());
        // View.performClick calls the listener even on a disabled view, so the empty-clipboard
        // toast still shows.
        click(R.id.btnPaste);
        assertEquals(stage.getString(R.string.toast_error_clipboard_empty), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void browsingTheTimelineDuringPlaybackKeepsAFillThatEndedAsPlayStarted() throws Exception {
        open(false);
        click(R.id.btnFill);
        // the fill runs on its own thread; its undo step reaches the history once the main thread runs again
        float[] at = {600, 340};
        // Mapped by hand because these events are built here rather than through drag.
        canvas.getCanvasSync().getController().matrix.mapPoints(at);
        long t = SystemClock.uptimeMillis();
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0], at[1], 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 8, MotionEvent.ACTION_UP, at[0], at[1], 0));
        // Joins every thread named "FillTool", so the fill has ended before playback starts.
        for (Thread fill : Thread.getAllStackTraces().keySet()) {
            if ("FillTool".equals(fill.getName())) {
                fill.join();
            }
        }
        stage.findViewById(R.id.btnPreview).performClick();
        AppHost.waitFor(() -> true);
        assertTrue(stage.findViewById(R.id.btnPreview).isSelected());
        // a hang in the timeline's frame preview is broken after 5 s
        Thread main = Thread.currentThread();
        // If the drag blocks, the interrupt after 5 s breaks the wait instead of hanging the test.
        Thread watchdog = new Thread(() -> {
            try {
                Thread.sleep(5000);
                main.interrupt();
            } catch (InterruptedException e) {
                // the drag returned in time
            }
        });
        watchdog.start();
        View first = timeline().getLayoutManager().findViewByPosition(0);
        dragTimeline(-2 * (first.getWidth() + timeline().getResources().getDimensionPixelSize(R.dimen.stage_timeline_spacing)));
        // The drag has returned, so the watchdog is woken from its sleep and ends without
        // interrupting.
        watchdog.interrupt();
        watchdog.join();
        // Clears any interrupt the watchdog may have sent just before it was stopped, so later
        // waits are not cut short.
        Thread.interrupted();
        waitForLabel("03-04");
        click(R.id.btnFirstFrame);
        waitForLabel("01-04");
        // The fill from before playback is still on frame 1 after browsing.
        assertTrue(alphaAt(630, 350) > 0);
    }
}
