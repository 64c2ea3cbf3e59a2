/*
 * Tests the project editor under Robolectric: creating and editing projects from the home screen,
 * saving or discarding changes, choosing a background by preset, colour or an imported and cropped
 * image, and stopping the screen while a project still loads. Each test starts from the home
 * activity that launch gets from AppHost, and AppHost.reset runs after it. The helpers work the UI
 * as a user would: a menu item or the long-press dialog opens the editor, and finishAndFind ends
 * it, resumes home and looks the saved project up by name in home's list. Results are checked on
 * the ProjectInfo fields and by decoding the background file FileStorage gives for the project id.
 */
package com.brivivia.video3d.maker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.test.platform.app.InstrumentationRegistry;

import com.brivivia.video3d.maker.prefs.AppPrefs;
import com.brivivia.video3d.maker.projects.FileStorage;
import com.brivivia.video3d.maker.projects.db.model.ProjectInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProjectEditorTest {
    private Activity home;

    @Before
    public void launch() {
        home = AppHost.launchToHome();
    }

    @After
    public void closeDatabase() {
        AppHost.reset();
    }

    /** The next screen of this class the activity started, skipping others (the coach marks). */
    private static Intent started(Activity activity, Class<?> cls) {
        // Each call takes an intent off the started queue, so intents skipped here are gone for
        // later checks. If the queue runs out before a match, getNextStartedActivity gives null
        // and the loop throws, which fails the test.
        Intent intent;
        do {
            intent = shadowOf(activity).getNextStartedActivity();
        } while (!cls.getName().equals(intent.getComponent().getClassName()));
        return intent;
    }

    private Activity newProject() {
        shadowOf(home).clickMenuItem(R.id.action_new_project);
        // The editor may start coach marks as well, so started picks out the editor's own intent.
        return AppHost.start(started(home, ActivityProjectEditor.class));
    }

    /** Long press on the demo project, then Edit: the editor's intent. */
    private Intent editDemoIntent() {
        ListView list = (ListView) home.findViewById(R.id.projectList);
        // Row 0 is taken as the demo project; the long press opens the project's options dialog.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, list.getAdapter().getItemId(0));
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Position 2 of that dialog is the Edit item.
        items.performItemClick(items.getChildAt(2), 2, 2);
        return started(home, ActivityProjectEditor.class);
    }

    private Activity editDemo() {
        Activity editor = AppHost.start(editDemoIntent());
        // The name field reads "Demo" only once the project has loaded into the editor.
        AppHost.waitFor(() -> "Demo".equals(text(editor)));
        return editor;
    }

    private static String text(Activity editor) {
        return ((EditText) editor.findViewById(R.id.projectName)).getText().toString();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        AppHost.waitFor(() -> true);
    }

    private static void clickItem(Activity activity, int listId, int position) {
        RecyclerView list = (RecyclerView) activity.findViewById(listId);
        // The adapter may not have bound a holder at this position until layout runs, so the click
        // waits for it.
        AppHost.waitFor(() -> null != list.findViewHolderForAdapterPosition(position));
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /** Taps the button that ends the editor, and returns to home as the system resumes it. */
    private ProjectInfo finishAndFind(Activity editor, int buttonId, String name) {
        click(editor, buttonId);
        // The save or close runs before finishing, so the lookup below waits for it.
        AppHost.waitFor(editor::isFinishing);
        // Robolectric does not resume home when the editor finishes; resuming it by hand lets its
        // list show what was saved.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
        ListView list = (ListView) home.findViewById(R.id.projectList);
        // A linear scan that returns the first project with this exact name, or null if none.
        // closeWithoutSavingChangesNothing relies on the null.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(((ProjectInfo) list.getAdapter().getItem(i)).name)) {
                return (ProjectInfo) list.getAdapter().getItem(i);
            }
        }
        return null;
    }

    /** The file the stage checks before it opens a project. */
    private Bitmap backgroundOf(ProjectInfo project) {
        // decodeFile gives null when no background file was written, so the pixel checks would
        // then fail with a NullPointerException.
        return BitmapFactory.decodeFile(FileStorage.getProjectBackgroundFile(home, project.id).getPath());
    }

    @Test
    public void createWithNameFpsAndPreset() {
        Activity editor = newProject();
        ((EditText) editor.findViewById(R.id.projectName)).setText("Ball");
        ((Spinner) editor.findViewById(R.id.fpsSpinner)).setSelection(23);
        clickItem(editor, R.id.backgroundList, 1);

        ProjectInfo project = finishAndFind(editor, R.id.action, "Ball");
        assertEquals(24, project.fps);
        assertEquals("paper_cream.png", project.bgValue);
        // The preset's colour is checked near the middle of the written background.
        assertEquals(0xfff3e5c0, backgroundOf(project).getPixel(640, 360));
    }

    @Test
    public void emptyNameGivesTheDefaultName() {
        Activity editor = newProject();
        click(editor, R.id.btnClearText);
        assertEquals("", text(editor));

        ProjectInfo project = finishAndFind(editor, R.id.action, home.getString(R.string.dialog_project_default_name));
        // With no choices made, a new project is saved at 12 fps with grass_green.png.
        assertEquals(12, project.fps);
        assertEquals("grass_green.png", project.bgValue);
    }

    @Test
    public void editNameFpsAndColour() {
        Activity editor = editDemo();
        ((EditText) editor.findViewById(R.id.projectName)).setText("Demo 2");
        ((Spinner) editor.findViewById(R.id.fpsSpinner)).setSelection(7);
        // Opens the colour picker, which the assertion below shows is hidden again after
        // accepting.
        click(editor, R.id.btnBackgroundColor);
        clickItem(editor, R.id.colorPresetsList, 1); // "Sketch": the wheel takes its first colour
        // The same action button accepts the colour here and saves the project in finishAndFind,
        // so it has to be pressed twice.
        click(editor, R.id.action); // accept
        assertEquals(View.GONE, editor.findViewById(R.id.colorPicker).getVisibility());

        ProjectInfo project = finishAndFind(editor, R.id.action, "Demo 2");
        assertEquals(8, project.fps);
        assertEquals("color", project.bgType);
        assertEquals(0xff212121, backgroundOf(project).getPixel(10, 10));
    }

    @Test
    public void leavingWhileTheProjectLoadsLoadsItOnReturn() {
        PausedExecutorService background = new PausedExecutorService();
        // AsyncTasks now queue on this executor and run only when runAll is called, so the test
        // controls exactly when loading happens.
        ShadowPausedAsyncTask.overrideExecutor(background);
        ActivityController<ActivityProjectEditor> controller =
                Robolectric.buildActivity(ActivityProjectEditor.class, editDemoIntent()).setup();
        ProgressDialog loading = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());

        // the screen turns off before the project has loaded, and on again
        controller.pause().stop();
        // The loading task finishes while the activity is stopped.
        background.runAll();
        controller.restart().resume();
        // Runs any work queued as the activity resumed.
        background.runAll();
        AppHost.waitFor(() -> true);

        ActivityProjectEditor editor = controller.get();
        assertEquals("Demo", text(editor));
        assertFalse(loading.isShowing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The colour preset list gets its adapter only when the loaded project is applied, so this
        // shows loading completed after the return.
        assertNotNull(((RecyclerView) editor.findViewById(R.id.colorPresetsList)).getAdapter());
    }

    /** Picks an image, red above and blue below, and takes the image editor's frame at its top. */
    private void importRedAboveBlue(Activity editor) {
        // The import button starts a chooser that wraps an ACTION_GET_CONTENT intent.
        click(editor, R.id.btnBackgroundImport);
        Intent chooser = shadowOf(editor).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        // the picker gives an image, red above and blue below
        Bitmap picked = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        // The whole bitmap is blue; the clip then limits the red fill to rows 0 to 199.
        picked.eraseColor(Color.BLUE);
        Canvas canvas = new Canvas(picked);
        canvas.clipRect(0, 0, 400, 200);
        canvas.drawColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picked.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://media/picked/1");
        // The content resolver hands out fresh PNG bytes each time this uri is opened.
        shadowOf(editor.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png.toByteArray()));
        shadowOf(editor).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
        AppHost.waitFor(() -> true);

        // After the pick, the editor starts the image editor to crop it.
        Intent crop = started(editor, ActivityImageEditor.class);
        Activity imageEditor = AppHost.start(crop);
        View cropView = imageEditor.findViewById(R.id.cropView);
        // The touches below use the view's size, so they wait until it has been laid out.
        AppHost.waitFor(() -> cropView.getWidth() > 0);
        // drag the frame up as far as it goes
        float x = cropView.getWidth() / 2f;
        // Press in the middle of the crop view and move to its top edge, pulling the frame as high
        // as it goes.
        cropView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, cropView.getHeight() / 2f, 0));
        cropView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, 0, 0));
        click(imageEditor, R.id.action);
        Intent result = shadowOf(imageEditor).getResultIntent();
        // The crop keeps the full 400 px width at a 1280 by 720 shape: 400 × 720 / 1280 = 225, and
        // the drag puts its top at 0.
        assertEquals(new Rect(0, 0, 400, 225), result.getParcelableExtra(ActivityImageEditor.EXTRA_CROP_RECT));
        // Passes the image editor's code and intent back to the project editor, as the system
        // would.
        shadowOf(editor).receiveResult(crop, shadowOf(imageEditor).getResultCode(), result);
    }

    @Test
    public void importBackgroundThroughTheImageEditor() {
        Activity editor = newProject();
        importRedAboveBlue(editor);

        ProjectInfo project = finishAndFind(editor, R.id.action, home.getString(R.string.dialog_project_default_name));
        assertEquals("import", project.bgType);
        // The crop's rows 0 to 225 are scaled by 3.2 to fill 720 rows, so the red, which ends at
        // source row 200, ends at 640: row 600 is red and row 710 is blue.
        assertEquals(Color.RED, backgroundOf(project).getPixel(10, 600));
        assertEquals(Color.BLUE, backgroundOf(project).getPixel(10, 710));
    }

    @Test
    public void aPresetPickedAfterAnImportIsDrawnWhole() {
        Activity editor = newProject();
        importRedAboveBlue(editor);
        // Position 2 is expected to give paper_cream.png here, the same file that position 1 gave
        // on a fresh new project.
        clickItem(editor, R.id.backgroundList, 2);

        ProjectInfo project = finishAndFind(editor, R.id.action, home.getString(R.string.dialog_project_default_name));
        assertEquals("paper_cream.png", project.bgValue);
        // Rows 5 and 715 both show the preset's colour, so the crop from the earlier import is not
        // applied to the preset.
        assertEquals(0xfff3e5c0, backgroundOf(project).getPixel(640, 5));
        assertEquals(0xfff3e5c0, backgroundOf(project).getPixel(640, 715));
    }

    @Test
    public void closeWithoutSavingChangesNothing() {
        Activity editor = editDemo();
        ((EditText) editor.findViewById(R.id.projectName)).setText("Renamed");

        // The navigation button closes the editor; no project named "Renamed" appears in home's
        // list.
        assertNull(finishAndFind(editor, R.id.navigation, "Renamed"));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
    }

    @Test
    public void savingAnUnchangedProjectGivesNoResult() {
        Activity editor = editDemo();

        finishAndFind(editor, R.id.action, "Demo");
        // Saving with nothing changed still finishes the editor but sets RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
    }

    @Test
    public void coachMarksShowOnce() {
        shadowOf(home).clickMenuItem(R.id.action_new_project);
        // Takes the very first started intent, the editor's own, so the same intent can be started
        // a second time below.
        Intent intent = shadowOf(home).getNextStartedActivity();
        Activity editor = AppHost.start(intent);
        // The coach marks start after a delay, so the main looper is run 200 ms ahead.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Activity coachMarks = AppHost.start(started(editor, ActivityCoachMarks.class));
        // Asking once records mark 101 as seen, so this query already returns false.
        assertFalse(AppPrefs.shouldShowCoachMark(101));
        View overlay = ((ViewGroup) coachMarks.findViewById(android.R.id.content)).getChildAt(0);
        // Lifting a finger anywhere on the overlay dismisses the coach marks.
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        assertTrue(coachMarks.isFinishing());

        Activity again = AppHost.start(intent);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // The second start of the editor launches no coach marks.
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void anUnreadableImageCancelsTheImageEditor() {
        // No input stream is registered for this uri, so the image cannot be read.
        Activity imageEditor = AppHost.start(ActivityImageEditor.newIntent(home, Uri.parse("content://media/none"),
                true, Uri.fromFile(new File(home.getCacheDir(), "out.png")), 1280, 720));

        // The image editor finishes as soon as it starts, with RESULT_CANCELED.
        assertTrue(imageEditor.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(imageEditor).getResultCode());
    }
}
