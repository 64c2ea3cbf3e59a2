/*
 * Robolectric tests that build a six-frame project, open it from home onto the stage and then its
 * frames grid, and check picking, selection, inserting, copy and paste, deleting with undo, drag
 * reordering and sharing. createProject runs before each test and saves one solid-coloured image
 * per frame. open() then walks the UI and fills the shared stage, controller and list fields that
 * cell, select, action and mode read, so each test calls it first. Results are read back from the
 * frames table through frames() and from the saved layer images through colorOf, so assertions
 * compare row ids and pixel colours.
 */
package com.brivivia.video3d.maker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ActionMode;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brivivia.video3d.maker.prefs.AppPrefs;
import com.brivivia.video3d.maker.projects.FileStorage;
import com.brivivia.video3d.maker.projects.ProjectsManager;
import com.brivivia.video3d.maker.projects.db.FramesTable;
import com.brivivia.video3d.maker.projects.db.model.ProjectInfo;
import com.vblast.fclib.io.FramesManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The frames viewer as the user reaches it: home, the project opened on the stage, the stage's
 * frames viewer button.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FramesViewerTest {

    /**
     * Each frame gets a different colour, so a pixel tells which frame an image came from after
     * copies and moves; the length is the frame count the tests expect.
     */
    private static final int[] COLORS = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, Color.CYAN, Color.MAGENTA};

    /**
     * Returned by createProject; frames(), layerFile and the home-list lookup in open() all key on
     * it.
     */
    private long projectId;
    /**
     * Id of the project's first layer; every frame image is saved and read on this layer only.
     */
    private int layerId;
    /**
     * Stays null in a test that never reaches open(), which closeDatabase checks before tearing
     * the stage down.
     */
    private ActivityController<ActivityStage> controller;
    private ActivityStage stage;
    /**
     * Reassigned whenever the viewer is opened, since the stage builds a new grid each time.
     */
    private RecyclerView list;

    @Before
    public void createProject() {
        // Storage must read as mounted before the project and its files are created; LaunchTest
        // shows that removed storage stops the app at a warning.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ProjectInfo project = new ProjectInfo();
        project.name = "Frames";
        project.canvasWidth = 40;
        project.canvasHeight = 30;
        project.fps = 12;
        project.bgType = "color";
        // The background colour is stored as its int written in decimal: white is 0xFFFFFFFF,
        // which gives "-1".
        project.bgValue = "" + Color.WHITE;
        projectId = ProjectsManager.createProject(RuntimeEnvironment.getApplication(), project);
        // A new project comes with its layers; the first one's id is kept for all frame files.
        layerId = ProjectsManager.getProjectLayers(App.getDatabase(), projectId).get(0).id;
        // A white thumbnail of canvas size is saved for the project alongside its frames.
        Bitmap background = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        background.eraseColor(Color.WHITE);
        ProjectsManager.saveProjectThumbnail(RuntimeEnvironment.getApplication(), projectId, background);
        FramesManager framesManager = new FramesManager();
        framesManager.setProjectPath(FileStorage.getProjectDir(RuntimeEnvironment.getApplication(), projectId).getAbsolutePath());
        // frame i is filled with COLORS[i]
        for (int i = 0; i < COLORS.length; i++) {
            // Creating the project already made frame 0, so its id is read from the table; frames
            // 1 to 5 are created with their index i.
            long frameId = i == 0 ? frames().get(0) : ProjectsManager.createFrame(App.getDatabase(), projectId, i);
            Bitmap image = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
            image.eraseColor(COLORS[i]);
            // Creates the folder the layer file lives in before the image is saved there.
            layerFile(frameId).getParentFile().mkdirs();
            framesManager.saveFrameLayer(frameId, layerId, image);
        }
    }

    @After
    public void closeDatabase() {
        // Only a stage that was opened and is not yet destroyed is run through pause, stop and
        // destroy; AppHost is reset in every case.
        if (controller != null && !stage.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        AppHost.reset();
    }

    /**
     * Ids come in the cursor's order, which the tests take as frame order. Rows pending deletion
     * are left out, unlike allFrameCount: right after a delete this list has shrunk while that
     * count has not.
     */
    private List<Long> frames() {
        List<Long> ids = new ArrayList<>();
        // The try-with-resources block closes the cursor even when reading a row fails.
        try (Cursor c = FramesTable.queryFrames(App.getDatabase(), "_id", projectId)) {
            while (c.moveToNext()) {
                ids.add(c.getLong(0));
            }
        }
        return ids;
    }

    private File layerFile(long frameId) {
        return FileStorage.getFrameLayerFile(FileStorage.getDataDir(RuntimeEnvironment.getApplication()), projectId, layerId, frameId);
    }

    /**
     * Each image is one solid colour, so pixel (1, 1) gives the colour of the whole frame.
     */
    private int colorOf(long frameId) {
        return BitmapFactory.decodeFile(layerFile(frameId).getAbsolutePath()).getPixel(1, 1);
    }

    /** Opens the project from home on the stage, then the stage's frames viewer. */
    private void open() {
        Activity home = AppHost.launchToHome();
        AppPrefs.shouldShowCoachMark(102);
        ListView projects = (ListView) home.findViewById(R.id.projectList);
        // Home lists two projects, the demo imported on launch and this one; their order is not
        // assumed, so position 0 is used only when its id matches.
        AppHost.waitFor(() -> projects.getCount() == 2);
        int position = ((ProjectInfo) projects.getItemAtPosition(0)).id == projectId ? 0 : 1;
        shadowOf(projects).performItemClick(position);
        // The stage intent that home just fired is started under a controller so teardown can
        // destroy it.
        controller = AppHost.startStage(shadowOf(home).getNextStartedActivity());
        stage = controller.get();
        // The subtitle reads frame number and frame count (for example "04-06"), so "-06" means
        // the stage has loaded all six frames.
        AppHost.waitFor(() -> label().endsWith("-06"));
        stage.findViewById(R.id.btnFramesViewer).performClick();
        // The lambda keeps reassigning list until the viewer's grid is in the view tree.
        AppHost.waitFor(() -> (list = (RecyclerView) stage.findViewById(R.id.list)) != null);
        waitForGrid(COLORS.length);
    }

    private String label() {
        return ((TextView) stage.findViewById(R.id.subTitle1)).getText().toString();
    }

    /**
     * Reads the private actionMode field of the fragment shown in the container. A reflection
     * failure becomes an AssertionError, so the test fails instead of erroring.
     */
    private ActionMode mode() {
        try {
            Field mode = FramesViewerFragment.class.getDeclaredField("actionMode");
            mode.setAccessible(true);
            return (ActionMode) mode.get(stage.getSupportFragmentManager().findFragmentById(R.id.container));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private void waitForGrid(int count) {
        AppHost.waitFor(() -> {
            // Each poll lets the main looper run for 20 ms. The grid counts as ready only when the
            // item count matches, a child is laid out and no layout is pending, so cell() can find
            // bound holders.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return list.getAdapter().getItemCount() == count && list.getChildCount() > 0 && !list.isLayoutRequested();
        });
    }

    private View cell(int position) {
        // findViewHolderForAdapterPosition gives null for a position with no bound holder, so this
        // throws for cells that are not laid out.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private void select(int... positions) {
        // A long press starts the selection and the action mode. Later clicks toggle cells in and
        // out; selectAndSelectAll shows that clicking a selected cell drops it.
        cell(positions[0]).performLongClick();
        for (int i = 1; i < positions.length; i++) {
            cell(positions[i]).performClick();
        }
    }

    private void action(int id) {
        // Runs an item of the action mode's menu, so a selection must be active.
        mode().getMenu().performIdentifierAction(id, 0);
    }

    private void toolbarAction(int id) {
        ((Toolbar) stage.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
    }

    private View snackbarAction() {
        // The design library's snackbar action button; null while no snackbar is shown.
        return stage.findViewById(android.support.design.R.id.snackbar_action);
    }

    @Test
    public void openShowsEveryFrameAsItsImage() {
        open();

        assertEquals(COLORS.length, list.getAdapter().getItemCount());
        // The frame view of cell 2 is drawn into a bitmap, and its centre must carry frame 2's
        // colour, so the thumbnail really comes from the saved image.
        View frame = cell(2).findViewById(R.id.frame);
        Bitmap shown = Bitmap.createBitmap(frame.getWidth(), frame.getHeight(), Bitmap.Config.ARGB_8888);
        frame.draw(new android.graphics.Canvas(shown));
        assertEquals(COLORS[2], shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
    }

    @Test
    public void pickingAFrameReturnsItToTheStage() {
        open();

        // With nothing selected, a click picks the frame: the viewer closes and the stage shows
        // the fourth of six frames.
        cell(3).performClick();
        AppHost.waitFor(() -> stage.findViewById(R.id.list) == null);
        assertEquals("04-06", label());

        stage.findViewById(R.id.btnFramesViewer).performClick();
        AppHost.waitFor(() -> (list = (RecyclerView) stage.findViewById(R.id.list)) != null);
        waitForGrid(COLORS.length);
        // the back arrow also ends a selection: its bar leaves with the viewer
        select(2);
        // A second of looper time lets the contextual bar finish appearing before it is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View bar = stage.findViewById(android.support.v7.appcompat.R.id.action_context_bar);
        assertTrue(bar.isShown());

        final Toolbar toolbar = (Toolbar) stage.findViewById(R.id.toolbar);
        // The toolbar's ImageButton children include its back arrow; each one found is clicked.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof android.widget.ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        AppHost.waitFor(() -> stage.findViewById(R.id.list) == null);
        assertEquals("04-06", label());
        // Again gives the bar time to animate away before asserting it is gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(bar.isShown());
    }

    @Test
    public void selectAndSelectAll() {
        open();

        select(1, 4);
        // The action mode title is the selection count; select-all stays offered until everything
        // is selected, and share only shows for exactly one frame.
        assertEquals("2", mode().getTitle().toString());
        assertTrue(mode().getMenu().findItem(R.id.action_select_all).isVisible());
        assertFalse(mode().getMenu().findItem(R.id.action_share).isVisible());

        cell(4).performClick();
        assertEquals("1", mode().getTitle().toString());
        assertTrue(mode().getMenu().findItem(R.id.action_share).isVisible());

        action(R.id.action_select_all);
        assertEquals("" + COLORS.length, mode().getTitle().toString());
        assertFalse(mode().getMenu().findItem(R.id.action_select_all).isVisible());
    }

    @Test
    public void insertAFrameBeforeAndAfterTheSelection() {
        open();
        List<Long> before = frames();

        select(2);
        // With ids [a, b, c, d, e, f] and position 2 selected, the new frame lands at index 2 and
        // c moves to index 3.
        action(R.id.action_new_frame_before);
        waitForGrid(COLORS.length + 1);
        List<Long> after = frames();
        assertFalse(before.contains(after.get(2)));
        assertEquals(before.get(2), after.get(3));
        assertEquals("1 frame added", ((android.widget.TextView) stage.findViewById(
                android.support.design.R.id.snackbar_text)).getText().toString());

        // Position 4 now holds d (before index 3). Inserting after it puts the new frame at 5 and
        // pushes e to 6.
        cell(4).performClick();
        action(R.id.action_new_frame_after);
        waitForGrid(COLORS.length + 2);
        after = frames();
        assertEquals(before.get(3), after.get(4));
        assertFalse(before.contains(after.get(5)));
        assertEquals(before.get(4), after.get(6));
    }

    @Test
    public void insertAFrameBetweenAllFrames() {
        open();
        List<Long> before = frames();

        toolbarAction(R.id.action_new_frame_between_all);
        // Six frames with one new frame in each of the five gaps give 11, and each original sits
        // at an even index: 0, 2, …, 10.
        waitForGrid(2 * COLORS.length - 1);

        List<Long> after = frames();
        for (int i = 0; i < before.size(); i++) {
            assertEquals(before.get(i), after.get(2 * i));
        }

        // its undo takes the new frames out again
        AppHost.waitFor(() -> snackbarAction() != null && snackbarAction().isShown());
        snackbarAction().performClick();
        // Undo drops back to six frames, with the same ids in the original order.
        waitForGrid(COLORS.length);
        assertEquals(before, frames());
    }

    @Test
    public void copyAndPasteAfterAndBefore() {
        open();
        List<Long> before = frames();

        select(0, 1);
        action(R.id.action_copy);
        AppHost.waitFor(() -> mode().getMenu().findItem(R.id.action_paste).isVisible());
        // After a copy, paste is offered both in the action mode's menu and in the toolbar's menu.
        assertTrue(((Toolbar) stage.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_paste).isVisible());

        // Frames 0 and 1 are selected, so the copies go in at 2 and 3 and the old frame 2 moves to
        // 4; the copies are new rows whose images carry colours 0 and 1.
        action(R.id.action_paste_after);
        waitForGrid(COLORS.length + 2);
        List<Long> after = frames();
        assertEquals(before.get(1), after.get(1));
        assertEquals(COLORS[0], colorOf(after.get(2)));
        assertEquals(COLORS[1], colorOf(after.get(3)));
        assertEquals(before.get(2), after.get(4));

        // nothing selected after the reload: paste before goes to the start
        action(R.id.action_paste_before);
        // Two more copies make 6 + 2 + 2 = 10 frames; the copies take 0 and 1 and the original
        // first frame moves to 2.
        waitForGrid(COLORS.length + 4);
        after = frames();
        assertEquals(COLORS[0], colorOf(after.get(0)));
        assertEquals(COLORS[1], colorOf(after.get(1)));
        assertEquals(before.get(0), after.get(2));
    }

    /**
     * Shared start of the delete tests: opens the viewer, deletes frames 1 and 2, waits for the
     * four-frame grid and the undo button, and returns the ids from before.
     */
    private List<Long> deleteFrames1And2() {
        open();
        List<Long> before = frames();
        select(1, 2);
        action(R.id.action_delete);
        waitForGrid(COLORS.length - 2);
        AppHost.waitFor(() -> snackbarAction() != null && snackbarAction().isShown());
        return before;
    }

    @Test
    public void deleteThenLetTheSnackbarGoFinalisesTheRemoval() {
        List<Long> before = deleteFrames1And2();
        // The removal already shows in frames(): with [a, b, c, d, e, f] minus b and c, index 1
        // holds d.
        assertEquals(before.get(3), frames().get(1));

        // Five seconds of looper time let the snackbar close without undo, which starts the final
        // removal.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // the removal finishes on a worker thread: wait for both files and both rows to go
        AppHost.waitFor(() -> !layerFile(before.get(1)).exists() && !layerFile(before.get(2)).exists()
                && allFrameCount() == COLORS.length - 2);
        // The files of frames that were not deleted stay.
        assertTrue(layerFile(before.get(3)).exists());
    }

    private int allFrameCount() {
        // Unlike frames(), this count still includes deleted rows until their removal is finished.
        try (Cursor all = FramesTable.queryAllFrames(App.getDatabase(), "_id", projectId)) {
            return all.getCount();
        }
    }

    @Test
    public void deleteThenUndoPutsTheFramesBackInOrder() {
        List<Long> before = deleteFrames1And2();

        snackbarAction().performClick();
        waitForGrid(COLORS.length);
        // Undo brings back the same rows in the same order, and their images still carry their
        // colours.
        assertEquals(before, frames());
        assertEquals(COLORS[1], colorOf(before.get(1)));
        assertEquals(COLORS[2], colorOf(before.get(2)));
    }

    private void touch(int action, View at) {
        long now = SystemClock.uptimeMillis();
        // getLeft and getTop are relative to the list, so the point is the view's centre in the
        // list's own coordinates, where the list receives it.
        MotionEvent event = MotionEvent.obtain(now, now, action,
                at.getLeft() + at.getWidth() / 2f, at.getTop() + at.getHeight() / 2f, 0);
        list.dispatchTouchEvent(event);
        event.recycle();
        // Fifty milliseconds of looper time after each event let the list act on it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    @Test
    public void dragMovesTheSelectedFrames() {
        open();
        List<Long> before = frames();

        select(0, 1);
        View held = cell(1);
        View target = cell(4);
        // Down on a selected cell, then a long press starts the drag; two moves to cell 4 and a
        // release drop it there.
        touch(MotionEvent.ACTION_DOWN, held);
        held.performLongClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        touch(MotionEvent.ACTION_MOVE, target);
        touch(MotionEvent.ACTION_MOVE, target);
        touch(MotionEvent.ACTION_UP, target);
        // The drag is done once the first row is no longer the original first frame.
        AppHost.waitFor(() -> !frames().get(0).equals(before.get(0)));

        List<Long> after = frames();
        assertNotEquals(before, after);
        // Both selected frames moved together: frame 0 sits right before frame 1, and frame 2 is
        // now first.
        assertEquals(before.get(0), after.get(after.indexOf(before.get(1)) - 1));
        assertEquals(before.get(2), after.get(0));
        waitForGrid(COLORS.length);
    }

    @Test
    public void shareSendsOneFrameAsPng() throws Exception {
        open();

        select(3);
        action(R.id.action_share);
        Intent[] started = new Intent[1];
        // The started activity wraps the real send intent in EXTRA_INTENT, as Intent.createChooser
        // does.
        AppHost.waitFor(() -> (started[0] = shadowOf(stage).getNextStartedActivity()) != null);

        Intent send = started[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        Uri png = send.getParcelableExtra(Intent.EXTRA_STREAM);
        Bitmap image;
        try (java.io.InputStream in = stage.getContentResolver().openInputStream(png)) {
            image = BitmapFactory.decodeStream(in);
        }
        assertEquals(40, image.getWidth());
        // The image is the full 40×30 canvas, and its centre (20, 15) has the selected frame's
        // colour.
        assertEquals(COLORS[3], image.getPixel(20, 15));
    }
}
