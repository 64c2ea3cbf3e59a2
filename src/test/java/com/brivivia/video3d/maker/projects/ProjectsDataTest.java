package com.brivivia.video3d.maker.projects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.SparseArray;

import com.brivivia.video3d.maker.App;
import com.brivivia.video3d.maker.clipboard.Clipboard;
import com.brivivia.video3d.maker.projects.db.FramesTable;
import com.brivivia.video3d.maker.projects.db.model.ProjectInfo;
import com.vblast.fclib.io.FramesManager;
import com.vblast.fclib.layers.Layer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProjectsDataTest {

    private Context ctx;
    private SQLiteDatabase db;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ctx = RuntimeEnvironment.getApplication();
        db = App.getDatabase();
    }

    @After
    public void tearDown() {
        db.close();
    }

    private long importDemo() {
        assertEquals(0, new ProjectImporter().importProject(ctx, "projects/demo.fc"));
        Cursor c = db.rawQuery("SELECT MAX(_id) FROM projects", null);
        c.moveToFirst();
        long id = c.getLong(0);
        c.close();
        return id;
    }

    private List<Long> timeline(long projectId) {
        Cursor c = FramesTable.queryFrames(db, "_id,frameNumber", projectId);
        List<Long> ids = new ArrayList<>();
        while (c.moveToNext()) {
            assertEquals(ids.size(), c.getInt(1));
            ids.add(c.getLong(0));
        }
        c.close();
        return ids;
    }

    private int allFrames(long projectId) {
        Cursor c = FramesTable.queryAllFrames(db, "_id", projectId);
        int count = c.getCount();
        c.close();
        return count;
    }

    private List<File> frameFiles(long projectId) {
        File dataDir = FileStorage.getDataDir(ctx);
        List<File> files = new ArrayList<>();
        for (Layer layer : ProjectsManager.getProjectLayers(db, projectId)) {
            for (long frameId : timeline(projectId)) {
                files.add(FileStorage.getFrameLayerFile(dataDir, projectId, layer.id, frameId));
            }
        }
        return files;
    }

    @Test
    public void demoProjectIsImportedWithItsFramesAndFiles() {
        long id = importDemo();

        ProjectInfo project = ProjectsManager.getProject2(id);
        assertEquals("Demo", project.name);
        assertEquals(16f / 9f, project.getAspectRatio(), 0.01f);
        assertEquals(4, timeline(id).size());
        List<File> files = frameFiles(id);
        assertEquals(4, files.size());
        for (File file : files) {
            assertTrue(file.getPath(), file.length() > 0);
        }
        assertTrue(FileStorage.getProjectBackgroundFile(ctx, id).exists());
    }

    @Test
    public void cloneCopiesFramesAndFilesAndRemoveDeletesRowAndFolder() {
        long id = importDemo();

        long cloneId = ProjectsManager.cloneProject2(ctx, id, null);

        assertTrue(cloneId > id);
        assertEquals("Demo (copy)", ProjectsManager.getProject2(cloneId).name);
        assertEquals(4, timeline(cloneId).size());
        for (File file : frameFiles(cloneId)) {
            assertTrue(file.getPath(), file.exists());
        }
        assertTrue(FileStorage.getProjectBackgroundFile(ctx, cloneId).exists());

        assertTrue(ProjectsManager.removeProject2(ctx, cloneId, null));
        assertNull(ProjectsManager.getProject2(cloneId));
        assertEquals(0, allFrames(cloneId));
        assertFalse(FileStorage.getProjectDir(ctx, cloneId).exists());
        assertEquals(4, timeline(id).size());
    }

    @Test
    public void framesAreInsertedPastedMovedAndRemovedInTimelineOrder() {
        long id = importDemo();
        List<Long> start = timeline(id);

        // insert at a position shifts the later frames, -1 appends
        long inserted = ProjectsManager.createFrame(db, id, 1);
        long appended = ProjectsManager.getFrameIdAt(db, id, -1);
        List<Long> now = timeline(id);
        assertEquals(inserted, (long) now.get(1));
        assertEquals(start.get(1), now.get(2));
        assertEquals(appended, (long) now.get(5));

        // paste makes as many new frames at the position
        SparseArray<Long> pasted = ProjectsManager.queryFrameIds(db, id, 0, 2);
        assertEquals(2, pasted.size());
        assertEquals(pasted.get(0), timeline(id).get(0));
        assertEquals(8, timeline(id).size());

        // insert between all: one new frame between every two frames
        SparseArray<Long> between = ProjectsManager.queryFrameIdMap(db, id, 1);
        assertEquals(7, between.size());
        assertEquals(between.get(1), timeline(id).get(1));
        assertEquals(15, ProjectsManager.getFrameTotal(db, id));
        ProjectsManager.removeProjectFrames2(ctx, db, id, between, true);
        assertEquals(8, timeline(id).size());

        // move two frames to the end and undo the move
        List<Long> before = timeline(id);
        SparseArray<Long> moved = new SparseArray<>();
        moved.append(0, before.get(0));
        moved.append(1, before.get(1));
        assertTrue(ProjectsManager.updateFrameIds(db, id, moved, 6));
        assertEquals(before.get(0), timeline(id).get(6));
        assertTrue(ProjectsManager.replaceFrameIds(db, id, moved));
        assertEquals(before, timeline(id));

        // removal without updating positions keeps the row until the frames are flushed
        SparseArray<Long> removed = new SparseArray<>();
        removed.append(3, before.get(3));
        assertTrue(ProjectsManager.removeProjectFrames2(ctx, db, id, removed, false));
        assertEquals(7, timeline(id).size());
        assertEquals(8, allFrames(id));
        assertEquals(8, ProjectsManager.flushProjectFrames2(ctx, db, id));
        assertEquals(0, allFrames(id));
    }

    @Test
    public void duplicatedFrameGetsACopyOfEachLayerImage() {
        long id = importDemo();
        long source = timeline(id).get(2);
        FramesManager fm = new FramesManager();
        fm.setProjectPath(FileStorage.getProjectDir(ctx, id).getAbsolutePath());

        long dupe = ProjectsManager.cloneFrame(db, fm, id, source, 3);

        assertEquals(dupe, (long) timeline(id).get(3));
        File dataDir = FileStorage.getDataDir(ctx);
        assertTrue(FileStorage.getFrameLayerFile(dataDir, id, 1, dupe).length() > 0);
        assertTrue(FileStorage.getFrameLayerFile(dataDir, id, 1, source).exists());
    }

    @Test
    public void emptyClipboardGivesNoSnapshot() {
        assertTrue(Clipboard.isEmpty());
        assertNull(Clipboard.getSnapshot());
    }
}
