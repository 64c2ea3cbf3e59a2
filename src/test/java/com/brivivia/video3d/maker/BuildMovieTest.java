/*
 * Tests the movie export end to end under Robolectric. A project is imported or opened from home,
 * the build screen is started, and the written AVI is read back byte by byte. The helpers find
 * RIFF chunks by their four-character codes and decode each JPEG picture to check pixel colours
 * against the demo's moving red ball. After each test the stage is torn down and the process-wide
 * database closed, so the next test starts afresh.
 */
package com.brivivia.video3d.maker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.widget.ListView;
import android.widget.TextView;

import com.brivivia.video3d.maker.projects.FileStorage;
import com.brivivia.video3d.maker.projects.ProjectImporter;
import com.brivivia.video3d.maker.projects.ProjectsManager;
import com.vblast.fclib.layers.LayersManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Native graphics mode makes JPEG decoding and pixel reads give real colours.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BuildMovieTest {

    @After
    public void tearDown() {
        // Only tests that went through openStage have a stage to close.
        if (stage != null) {
            stage.pause().stop().destroy();
        }
        // Runs after the stage is destroyed, so the next test opens its own database.
        AppHost.reset();
    }

    /** The demo project: a red ball at (120 + 130 * frame, 180) on white, 4 frames at 4 fps. */
    private static long demoId() {
        AppHost.mountStorage();
        // The import must return 0. The largest id is then taken as the new project's, which holds
        // only while ids grow.
        assertEquals(0, new ProjectImporter().importProject(RuntimeEnvironment.getApplication(), "projects/demo.fc"));
        Cursor c = App.getDatabase().rawQuery("SELECT MAX(_id) FROM projects", null);
        c.moveToFirst();
        long id = c.getLong(0);
        c.close();
        return id;
    }

    private static Activity build(long projectId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityBuildMovie.class)
                .setAction("com.brivivia.video3d.maker.action.BUILD")
                .putExtra("projectId", projectId).putExtra("mediaTile", "Demo");
        return AppHost.start(intent);
    }

    private static String status(Activity build) {
        return ((TextView) build.findViewById(R.id.txtStatus)).getText().toString();
    }

    private static int at(byte[] data, String fourcc) {
        // ISO-8859-1 maps each byte to one char, so the string index is the byte offset of the
        // first match, or -1 if there is none.
        return new String(data, StandardCharsets.ISO_8859_1).indexOf(fourcc);
    }

    /** The JPEG pictures of the movie's "movi" list, in file order. */
    private static List<Bitmap> pictures(byte[] avi) {
        ByteBuffer b = ByteBuffer.wrap(avi).order(ByteOrder.LITTLE_ENDIAN);
        List<Bitmap> pictures = new ArrayList<>();
        // Each chunk after the "movi" code has a 4-byte code, a little-endian 4-byte size, and its
        // data padded to an even length. The walk stops at the first code that is not "00dc".
        // Example: a size of 5001 moves p on by 8 + 5001 + 1 = 5010.
        for (int p = at(avi, "movi") + 4; "00dc".equals(new String(avi, p, 4, StandardCharsets.ISO_8859_1)); ) {
            int size = b.getInt(p + 4);
            pictures.add(BitmapFactory.decodeByteArray(avi, p + 8, size));
            p += 8 + size + (size & 1);
        }
        return pictures;
    }

    private static boolean isRed(int c) {
        // Loose bounds allow for the colour loss of JPEG.
        return Color.red(c) > 180 && Color.green(c) < 100 && Color.blue(c) < 100;
    }

    private static boolean isWhite(int c) {
        return Color.red(c) > 230 && Color.green(c) > 230 && Color.blue(c) > 230;
    }

    private ActivityController<ActivityStage> stage;

    private Activity openStage(Intent intent) {
        stage = Robolectric.buildActivity(ActivityStage.class, intent).setup();
        return stage.get();
    }

    /** Opens the demo from home and presses the stage's movie button; returns the screen it starts. */
    private Activity buildFromStage() {
        Activity home = AppHost.launchToHome();
        ListView list = (ListView) home.findViewById(R.id.projectList);
        // The project list fills in the background, so the click waits until it has an entry.
        AppHost.waitFor(() -> list.getCount() > 0);
        shadowOf(list).performItemClick(0);
        Activity stage = openStage(shadowOf(home).getNextStartedActivity());
        TextView title = (TextView) stage.findViewById(R.id.title);
        // Waiting for the title ensures the project is loaded before the movie button is pressed.
        AppHost.waitFor(() -> "Demo".equals(title.getText().toString()));
        stage.findViewById(R.id.btnRenderMovie).performClick();
        return AppHost.start(shadowOf(stage).getNextStartedActivity());
    }

    @Test
    public void exportsEveryFrameInOrderAtTheProjectFpsAndSharesIt() throws Exception {
        Activity build = buildFromStage();
        long projectId = build.getIntent().getLongExtra("projectId", 0);
        File movie = new File(FileStorage.getOutputDir(build), "movie_" + projectId + ".avi");
        // Share becomes enabled once the export is done.
        AppHost.waitFor(() -> build.findViewById(R.id.btnShare).isEnabled());
        assertEquals("Demo", build.getTitle().toString());
        assertEquals(build.getString(R.string.build_movie_done, movie.getAbsolutePath()), status(build));

        byte[] avi = Files.readAllBytes(movie.toPath());
        ByteBuffer b = ByteBuffer.wrap(avi).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("AVI ", new String(avi, 8, 4, StandardCharsets.ISO_8859_1));
        // The main header's total frames field lies 16 bytes into its data, after the 8-byte code
        // and size.
        assertEquals(4, b.getInt(at(avi, "avih") + 8 + 16)); // total frames
        int strh = at(avi, "strh") + 8;
        // Scale lies 20 bytes and rate 24 bytes into the stream header's data; rate divided by
        // scale gives frames per second.
        assertEquals(4, b.getInt(strh + 24) / b.getInt(strh + 20)); // rate / scale
        List<Bitmap> pictures = pictures(avi);
        assertEquals(4, pictures.size());
        for (int frame = 0; frame < 4; frame++) {
            Bitmap picture = pictures.get(frame);
            assertEquals(640, picture.getWidth());
            assertEquals(360, picture.getHeight());
            // The ball moves 130 px per frame, to x 120, 250, 380 and 510. Its starting spot is
            // white from frame 1 onward.
            assertTrue(isRed(picture.getPixel(120 + 130 * frame, 180)));
            assertEquals(frame != 0, isWhite(picture.getPixel(120, 180)));
        }

        build.findViewById(R.id.btnShare).performClick();
        Intent chooser = shadowOf(build).getNextStartedActivity();
        // The chooser carries the send intent as an extra.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith(movie.getName()));
    }

    @Test
    public void hiddenLayersAreLeftOut() throws Exception {
        long projectId = demoId();
        LayersManager layers = new LayersManager();
        layers.loadState(ProjectsManager.getProject(projectId).layersState);
        // With layer 1 hidden, the ball's spots must come out white, so the ball must be drawn on
        // that layer.
        layers.getLayerById(1).visible = false;
        assertTrue(ProjectsManager.updateProjectLayersState(projectId, layers.saveState()));

        Activity build = build(projectId);
        AppHost.waitFor(() -> build.findViewById(R.id.btnShare).isEnabled());
        File movie = new File(FileStorage.getOutputDir(build), "movie_" + projectId + ".avi");
        List<Bitmap> pictures = pictures(Files.readAllBytes(movie.toPath()));
        assertEquals(4, pictures.size());
        for (int frame = 0; frame < 4; frame++) {
            assertTrue(isWhite(pictures.get(frame).getPixel(120 + 130 * frame, 180)));
        }
    }

    @Test
    public void anUnknownProjectWritesNothing() {
        AppHost.mountStorage();
        Activity unknown = build(999);
        // No project has id 999, and the status must show failure code -202.
        String failed = unknown.getString(R.string.build_movie_failed, -202);
        AppHost.waitFor(() -> failed.equals(status(unknown)));
        assertFalse(unknown.findViewById(R.id.btnShare).isEnabled());
        assertFalse(new File(FileStorage.getOutputDir(unknown), "movie_999.avi").exists());
    }

    @Test
    public void aStageOpenedWithTheBuildRequestStartsTheExportAtOnce() {
        long projectId = demoId();
        Activity stage = openStage(ActivityStage.newIntent(Robolectric.setupActivity(Activity.class), projectId)
                .putExtra("req_action", 1));
        Intent build = shadowOf(stage).getNextStartedActivity();
        assertEquals(ActivityBuildMovie.class.getName(), build.getComponent().getClassName());
        assertEquals("com.brivivia.video3d.maker.action.BUILD", build.getAction());
        assertEquals(projectId, build.getLongExtra("projectId", 0));
    }
}
