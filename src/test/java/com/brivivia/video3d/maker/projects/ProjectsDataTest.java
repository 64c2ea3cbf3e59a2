/*
 * Checks frame ordering and deletion against the app database. Each test imports the bundled demo
 * project and takes the highest projects id as the new project. It then compares frame ids in
 * timeline order, read through FramesTable, before and after ProjectsManager calls. setUp marks
 * storage mounted and takes the database from App; tearDown closes it after each test.
 */
package com.brivivia.video3d.maker.projects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.SparseArray;

import com.brivivia.video3d.maker.App;
import com.brivivia.video3d.maker.projects.db.FramesTable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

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
        // The importer must return 0, and the newest project row is then taken as the imported
        // one.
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
            // Each row's frameNumber must equal its position, so the timeline reads 0, 1, 2, ...
            // with no gaps.
            assertEquals(ids.size(), c.getInt(1));
            ids.add(c.getLong(0));
        }
        c.close();
        return ids;
    }

    private int allFrames(long projectId) {
        // Counts every row queryAllFrames returns for the project, without the numbering check
        // that timeline makes.
        Cursor c = FramesTable.queryAllFrames(db, "_id", projectId);
        int count = c.getCount();
        c.close();
        return count;
    }

    @Test
    public void movedFramesGoBackOnUndoAndFlushDeletesEveryRow() {
        long id = importDemo();
        List<Long> before = timeline(id);

        // the frames viewer's move and the undo on its snackbar
        SparseArray<Long> moved = new SparseArray<>();
        // Maps positions 0 and 1 to their frame ids. Moving them to 2 puts the first moved frame
        // at position 2, and replaceFrameIds must restore the original order exactly.
        moved.append(0, before.get(0));
        moved.append(1, before.get(1));
        assertTrue(ProjectsManager.updateFrameIds(db, id, moved, 2));
        assertEquals(before.get(0), timeline(id).get(2));
        assertTrue(ProjectsManager.replaceFrameIds(db, id, moved));
        assertEquals(before, timeline(id));

        // flushProjectFrames must report 4 for the demo project, after which no frame rows remain.
        assertEquals(4, ProjectsManager.flushProjectFrames(ctx, db, id));
        assertEquals(0, allFrames(id));
    }
}
