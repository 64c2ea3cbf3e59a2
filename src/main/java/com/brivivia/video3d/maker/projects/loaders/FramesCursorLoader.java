package com.brivivia.video3d.maker.projects.loaders;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.content.AsyncTaskLoader;

import com.brivivia.video3d.maker.App;
import com.brivivia.video3d.maker.projects.ProjectsManager;

/**
 * Loads the frames of one project, ordered by frame number, so that a cursor position is a frame
 * position. Like a CursorLoader it owns its cursors: a replaced or reset cursor is closed here.
 */
public class FramesCursorLoader extends AsyncTaskLoader<Cursor> {
    private final String projection;
    private final long projectId;
    private final Bundle args;
    private Cursor cursor;

    public FramesCursorLoader(Context context, String projection, long projectId, Bundle args) {
        super(context);
        this.projection = projection;
        this.projectId = projectId;
        this.args = args;
    }

    /**
     * The bundle given when the loader was started, or null.
     */
    public Bundle getArgs() {
        return args;
    }

    @Override
    public Cursor loadInBackground() {
        SQLiteDatabase db = App.getDatabase();
        if (null == db || !db.isOpen()) {
            return null;
        }
        Cursor result = ProjectsManager.queryFrames(db, projection, projectId);
        if (null != result) {
            // Fill the cursor window here, off the main thread.
            result.getCount();
        }
        return result;
    }

    @Override
    public void deliverResult(Cursor data) {
        if (isReset()) {
            if (null != data) {
                data.close();
            }
            return;
        }
        Cursor old = cursor;
        cursor = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
        if (null != old && old != data && !old.isClosed()) {
            old.close();
        }
    }

    @Override
    protected void onStartLoading() {
        if (null != cursor) {
            deliverResult(cursor);
        }
        if (takeContentChanged() || null == cursor) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onCanceled(Cursor data) {
        if (null != data && !data.isClosed()) {
            data.close();
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        if (null != cursor && !cursor.isClosed()) {
            cursor.close();
        }
        cursor = null;
    }
}
