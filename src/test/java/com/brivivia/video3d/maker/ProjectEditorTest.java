package com.brivivia.video3d.maker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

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

    /** The next activity the screen started, skipping any other (e.g. the coach marks). */
    private static Intent started(Activity activity, Class<?> cls) {
        Intent intent;
        while (null != (intent = shadowOf(activity).getNextStartedActivity())) {
            if (null != intent.getComponent() && cls.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        throw new AssertionError("not started: " + cls);
    }

    private Activity newProject() {
        shadowOf(home).clickMenuItem(R.id.action_new_project);
        return AppHost.start(started(home, ActivityProjectEditor.class));
    }

    private Activity editProject(String name) {
        ListView list = (ListView) home.findViewById(R.id.projectList);
        int position = 0;
        while (!name.equals(((ProjectInfo) list.getAdapter().getItem(position)).name)) {
            position++;
        }
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, list.getAdapter().getItemId(position));
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        items.performItemClick(items.getChildAt(2), 2, 2);
        Activity editor = AppHost.start(started(home, ActivityProjectEditor.class));
        EditText nameEdit = (EditText) editor.findViewById(R.id.projectName);
        AppHost.waitFor(() -> name.equals(nameEdit.getText().toString()));
        return editor;
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        AppHost.waitFor(() -> true);
    }

    private static void clickItem(Activity activity, int listId, int position) {
        RecyclerView list = (RecyclerView) activity.findViewById(listId);
        AppHost.waitFor(() -> null != list.findViewHolderForAdapterPosition(position));
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /** Saves (or closes) the editor and comes back to home, as the system resumes it. */
    private ProjectInfo finishAndFind(Activity editor, int buttonId, String name) {
        click(editor, buttonId);
        AppHost.waitFor(editor::isFinishing);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
        ListView list = (ListView) home.findViewById(R.id.projectList);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ProjectInfo project = (ProjectInfo) list.getAdapter().getItem(i);
            if (project.name.equals(name)) {
                return project;
            }
        }
        return null;
    }

    private Bitmap backgroundOf(ProjectInfo project) {
        File file = FileStorage.getProjectBackgroundFile(home, project.id);
        assertTrue(file.exists());
        return BitmapFactory.decodeFile(file.getPath());
    }

    @Test
    public void createWithNameFpsAndPreset() {
        Activity editor = newProject();
        ((EditText) editor.findViewById(R.id.projectName)).setText("Ball");
        ((Spinner) editor.findViewById(R.id.fpsSpinner)).setSelection(23);
        clickItem(editor, R.id.backgroundList, 1);

        ProjectInfo project = finishAndFind(editor, R.id.action, "Ball");
        assertEquals(24, project.fps);
        assertEquals("preset", project.bgType);
        assertEquals("paper_cream.png", project.bgValue);
        assertEquals(1280, project.canvasWidth);
        assertEquals(0xfff3e5c0, backgroundOf(project).getPixel(640, 360));
    }

    @Test
    public void emptyNameGivesTheDefaultName() {
        Activity editor = newProject();
        click(editor, R.id.btnClearText);
        assertEquals("", ((EditText) editor.findViewById(R.id.projectName)).getText().toString());

        ProjectInfo project = finishAndFind(editor, R.id.action, home.getString(R.string.dialog_project_default_name));
        assertNotNull(project);
        assertEquals(12, project.fps);
        assertEquals("grass_green.png", project.bgValue);
    }

    @Test
    public void editNameFpsAndColour() {
        Activity editor = editProject("Demo");
        ((EditText) editor.findViewById(R.id.projectName)).setText("Demo 2");
        ((Spinner) editor.findViewById(R.id.fpsSpinner)).setSelection(7);
        click(editor, R.id.btnBackgroundColor);
        assertEquals(View.VISIBLE, editor.findViewById(R.id.colorPicker).getVisibility());
        clickItem(editor, R.id.colorPresetsList, 1); // "Sketch": its first colour
        click(editor, R.id.action); // accept the colour
        assertEquals(View.GONE, editor.findViewById(R.id.colorPicker).getVisibility());

        ProjectInfo project = finishAndFind(editor, R.id.action, "Demo 2");
        assertEquals(8, project.fps);
        assertEquals("color", project.bgType);
        assertEquals(String.valueOf(0xff212121), project.bgValue);
        assertEquals(0xff212121, backgroundOf(project).getPixel(10, 10));
    }

    @Test
    public void importBackgroundThroughTheImageEditor() throws Exception {
        Activity editor = newProject();
        click(editor, R.id.btnBackgroundImport);
        Intent chooser = shadowOf(editor).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        // the picked image: red on top, blue below
        Bitmap picked = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        picked.eraseColor(Color.RED);
        Paint blue = new Paint();
        blue.setColor(Color.BLUE);
        new Canvas(picked).drawRect(0, 200, 400, 400, blue);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picked.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://media/picked/1");
        shadowOf(editor.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png.toByteArray()));
        shadowOf(editor).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
        AppHost.waitFor(() -> true);

        Intent crop = started(editor, ActivityImageEditor.class);
        Activity imageEditor = AppHost.start(crop);
        View cropView = imageEditor.findViewById(R.id.cropView);
        AppHost.waitFor(() -> cropView.getWidth() > 0);
        // drag the frame up as far as it goes
        float x = cropView.getWidth() / 2f;
        float y = cropView.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        cropView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        cropView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x, 0, 0));
        cropView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 0, 0));
        click(imageEditor, R.id.action);

        assertEquals(Activity.RESULT_OK, shadowOf(imageEditor).getResultCode());
        Intent result = shadowOf(imageEditor).getResultIntent();
        assertEquals(new Rect(0, 0, 400, 225), result.getParcelableExtra(ActivityImageEditor.EXTRA_CROP_RECT));
        shadowOf(editor).receiveResult(crop, Activity.RESULT_OK, result);

        ProjectInfo project = finishAndFind(editor, R.id.action, home.getString(R.string.dialog_project_default_name));
        assertEquals("import", project.bgType);
        Bitmap background = backgroundOf(project);
        assertEquals(Color.RED, background.getPixel(10, 600));
        assertEquals(Color.BLUE, background.getPixel(10, 710));
    }

    @Test
    public void closeWithoutSavingChangesNothing() {
        Activity editor = editProject("Demo");
        ((EditText) editor.findViewById(R.id.projectName)).setText("Renamed");

        assertNull(finishAndFind(editor, R.id.navigation, "Renamed"));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
    }

    @Test
    public void savingAnUnchangedProjectGivesNoResult() {
        Activity editor = editProject("Demo");

        assertNotNull(finishAndFind(editor, R.id.action, "Demo"));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
    }

    @Test
    public void coachMarksShowOnce() {
        shadowOf(home).clickMenuItem(R.id.action_new_project);
        Intent intent = shadowOf(home).getNextStartedActivity();
        Activity editor = AppHost.start(intent);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Intent marks = started(editor, ActivityCoachMarks.class);
        Activity coachMarks = AppHost.start(marks);
        assertFalse(AppPrefs.shouldShowCoachMark(101));
        ViewGroup content = (ViewGroup) coachMarks.findViewById(android.R.id.content);
        long now = SystemClock.uptimeMillis();
        content.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        assertTrue(coachMarks.isFinishing());

        Activity again = AppHost.start(intent);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void anUnreadableImageCancelsTheImageEditor() {
        Intent intent = ActivityImageEditor.newIntent(home, Uri.parse("content://media/missing/1"), true,
                Uri.fromFile(new File(home.getCacheDir(), "out.png")), 1280, 720);
        Activity imageEditor = AppHost.start(intent);

        assertTrue(imageEditor.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(imageEditor).getResultCode());
    }
}
