package com.brivivia.video3d.maker.storage.provider;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brivivia.video3d.maker.App;
import com.brivivia.video3d.maker.task.FrameOperationTask;

/**
 * Project storage upkeep: removes for good the frames that deletes took off the timeline.
 */
public class ProjectStorageHelper {

    /**
     * Finishes the frame deletes still waiting for their undo: every project with frames taken off
     * the timeline has them removed for good, rows and images, in the background.
     */
    public static void flushPending(Context context) {
        SQLiteDatabase db = App.getDatabase();
        if (null == db || !db.isOpen()) {
            return;
        }
        Cursor projects = db.query(true, "frames", new String[]{"projectId"}, "frameNumber<0",
                null, null, null, null, null);
        try {
            while (projects.moveToNext()) {
                new FrameOperationTask(context.getApplicationContext(), null, false).cleanUp(projects.getLong(0));
            }
        } finally {
            projects.close();
        }
    }
}
