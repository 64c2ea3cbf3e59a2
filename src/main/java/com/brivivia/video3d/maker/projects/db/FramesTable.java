package com.brivivia.video3d.maker.projects.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

/**
 * The frames table: one row per animation frame of a project. frameNumber is the frame's 0-based
 * position in the timeline; a frame taken off the timeline keeps its row with frameNumber -1 until
 * it is flushed. Methods that run several statements use the caller's transaction when one is
 * open, otherwise their own.
 */
public class FramesTable {

    public static final String TABLE = "frames";

    private static final String WHERE_PROJECT = "projectId=?";
    private static final String WHERE_TIMELINE = "projectId=? AND frameNumber>=0";

    private static String[] args(long projectId) {
        return new String[]{Long.toString(projectId)};
    }

    /**
     * @return the project's timeline frames ordered by frame number
     */
    public static Cursor queryFrames(SQLiteDatabase db, String projection, long projectId) {
        return db.query(TABLE, projection.split(","), WHERE_TIMELINE, args(projectId),
                null, null, "frameNumber");
    }

    /**
     * @return all frame rows of the project, also the ones taken off the timeline
     */
    public static Cursor queryAllFrames(SQLiteDatabase db, String projection, long projectId) {
        return db.query(TABLE, projection.split(","), WHERE_PROJECT, args(projectId),
                null, null, "frameNumber");
    }

    /**
     * @return id of the frame at the given position or -1 if there is none
     */
    public static long queryFrameId(SQLiteDatabase db, long projectId, long frameNumber) {
        Cursor c = db.query(TABLE, new String[]{"_id"}, "projectId=? AND frameNumber=?",
                new String[]{Long.toString(projectId), Long.toString(frameNumber)}, null, null, null);
        try {
            return c.moveToFirst() ? c.getLong(0) : -1L;
        } finally {
            c.close();
        }
    }

    public static int countFrames(SQLiteDatabase db, long projectId) {
        Cursor c = db.rawQuery("SELECT COUNT(*) FROM frames WHERE " + WHERE_TIMELINE, args(projectId));
        try {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    /**
     * Insert a frame row as it is, without moving other frames.
     *
     * @return new frame id or -1 if fail
     */
    public static long addFrame(SQLiteDatabase db, long projectId, int frameNumber) {
        ContentValues values = new ContentValues(2);
        values.put("projectId", projectId);
        values.put("frameNumber", frameNumber);
        return db.insert(TABLE, null, values);
    }

    /**
     * Insert a new empty frame at the given position; later frames move one position on.
     *
     * @param frameNumber - position, or -1 (or past the end) to append
     * @return new frame id or -1 if fail
     */
    public static long insertFrame(SQLiteDatabase db, long projectId, int frameNumber) {
        SparseArray<Long> ids = insertFrames(db, projectId, frameNumber, 1);
        return ids == null ? -1L : ids.valueAt(0);
    }

    /**
     * Insert a new empty frame before each timeline frame from position start on; with start 1 a
     * frame goes between every two frames.
     *
     * @return the new frame ids keyed by their position or null if fail
     */
    public static SparseArray<Long> insertFrameBeforeEach(SQLiteDatabase db, long projectId, int start) {
        final boolean inTransaction = db.inTransaction();
        if (!inTransaction) {
            db.beginTransaction();
        }
        try {
            List<Long> order = queryTimeline(db, projectId);
            List<Long> result = new ArrayList<>(order.size() * 2);
            SparseArray<Long> added = new SparseArray<>();
            for (int i = 0; i < order.size(); i++) {
                if (i >= Math.max(start, 0)) {
                    long id = addFrame(db, projectId, -1);
                    if (id <= 0) {
                        return null;
                    }
                    added.append(result.size(), id);
                    result.add(id);
                }
                result.add(order.get(i));
            }
            writeTimeline(db, result);
            if (!inTransaction) {
                db.setTransactionSuccessful();
            }
            return added;
        } finally {
            if (!inTransaction) {
                db.endTransaction();
            }
        }
    }

    /**
     * Move the given frames, in their order, so that the first of them ends at targetPosition.
     *
     * @param positionToId - frame ids keyed by their current position
     */
    public static boolean updateFrameIds(SQLiteDatabase db, long projectId, SparseArray<Long> positionToId, int targetPosition) {
        final boolean inTransaction = db.inTransaction();
        if (!inTransaction) {
            db.beginTransaction();
        }
        try {
            List<Long> order = queryTimeline(db, projectId);
            List<Long> moved = new ArrayList<>(positionToId.size());
            for (int i = 0; i < positionToId.size(); i++) {
                Long id = positionToId.valueAt(i);
                if (!order.remove(id)) {
                    return false;
                }
                moved.add(id);
            }
            int target = Math.max(0, Math.min(targetPosition, order.size()));
            order.addAll(target, moved);
            writeTimeline(db, order);
            if (!inTransaction) {
                db.setTransactionSuccessful();
            }
            return true;
        } finally {
            if (!inTransaction) {
                db.endTransaction();
            }
        }
    }

    /**
     * Put each frame back at its key position; the other frames fill the remaining positions in
     * their order.
     */
    public static boolean replaceFrameIds(SQLiteDatabase db, long projectId, SparseArray<Long> positionToId) {
        final boolean inTransaction = db.inTransaction();
        if (!inTransaction) {
            db.beginTransaction();
        }
        try {
            List<Long> order = queryTimeline(db, projectId);
            for (int i = 0; i < positionToId.size(); i++) {
                if (!order.remove(positionToId.valueAt(i))) {
                    return false;
                }
            }
            for (int i = 0; i < positionToId.size(); i++) {
                int position = Math.max(0, Math.min(positionToId.keyAt(i), order.size()));
                order.add(position, positionToId.valueAt(i));
            }
            writeTimeline(db, order);
            if (!inTransaction) {
                db.setTransactionSuccessful();
            }
            return true;
        } finally {
            if (!inTransaction) {
                db.endTransaction();
            }
        }
    }

    /**
     * Put frames taken off the timeline back at their key positions, in ascending order; the
     * frames at and after each position move one position on.
     */
    public static void restoreFrames(SQLiteDatabase db, long projectId, SparseArray<Long> positionToId) {
        final boolean inTransaction = db.inTransaction();
        if (!inTransaction) {
            db.beginTransaction();
        }
        try {
            List<Long> order = queryTimeline(db, projectId);
            for (int i = 0; i < positionToId.size(); i++) {
                order.add(positionToId.keyAt(i), positionToId.valueAt(i));
            }
            writeTimeline(db, order);
            if (!inTransaction) {
                db.setTransactionSuccessful();
            }
        } finally {
            if (!inTransaction) {
                db.endTransaction();
            }
        }
    }

    /**
     * Delete one frame row; the frames after it move one position forward.
     *
     * @param deleteImages - not used here, the caller deletes the images
     */
    public static boolean removeFrame(SQLiteDatabase db, long frameId, boolean deleteImages) {
        SparseArray<Long> ids = new SparseArray<>(1);
        ids.append(0, frameId);
        Cursor c = db.query(TABLE, new String[]{"projectId"}, "_id=?",
                new String[]{Long.toString(frameId)}, null, null, null);
        try {
            if (!c.moveToFirst()) {
                return false;
            }
            return removeFrames(db, c.getLong(0), ids, true);
        } finally {
            c.close();
        }
    }

    /**
     * Take the given frames off the timeline and close the gaps.
     *
     * @param positionToId - frame ids keyed by position
     * @param deleteRows - true deletes the rows; false keeps them off the timeline until
     *                   flushed
     */
    public static boolean removeFrames(SQLiteDatabase db, long projectId, SparseArray<Long> positionToId, boolean deleteRows) {
        final boolean inTransaction = db.inTransaction();
        if (!inTransaction) {
            db.beginTransaction();
        }
        try {
            boolean success = true;
            ContentValues offTimeline = new ContentValues(1);
            offTimeline.put("frameNumber", -1);
            for (int i = 0; i < positionToId.size(); i++) {
                String[] where = new String[]{Long.toString(positionToId.valueAt(i)), Long.toString(projectId)};
                int rows = deleteRows
                        ? db.delete(TABLE, "_id=? AND projectId=?", where)
                        : db.update(TABLE, offTimeline, "_id=? AND projectId=?", where);
                success &= 0 < rows;
            }
            writeTimeline(db, queryTimeline(db, projectId));
            if (!inTransaction) {
                db.setTransactionSuccessful();
            }
            return success;
        } finally {
            if (!inTransaction) {
                db.endTransaction();
            }
        }
    }

    /**
     * Delete every frame row of the project.
     *
     * @return number of rows deleted
     */
    public static int flushFrames(SQLiteDatabase db, long projectId) {
        return db.delete(TABLE, WHERE_PROJECT, args(projectId));
    }

    /**
     * Insert count new empty frames at position start (frames from start on move back).
     *
     * @return the new frame ids keyed by their position or null if fail
     */
    public static SparseArray<Long> insertFrames(SQLiteDatabase db, long projectId, int start, int count) {
        final boolean inTransaction = db.inTransaction();
        if (!inTransaction) {
            db.beginTransaction();
        }
        try {
            List<Long> order = queryTimeline(db, projectId);
            int position = (start < 0 || start > order.size()) ? order.size() : start;
            SparseArray<Long> added = new SparseArray<>(count);
            for (int i = 0; i < count; i++) {
                long id = addFrame(db, projectId, -1);
                if (id <= 0) {
                    return null;
                }
                order.add(position + i, id);
                added.append(position + i, id);
            }
            writeTimeline(db, order);
            if (!inTransaction) {
                db.setTransactionSuccessful();
            }
            return added;
        } finally {
            if (!inTransaction) {
                db.endTransaction();
            }
        }
    }

    private static List<Long> queryTimeline(SQLiteDatabase db, long projectId) {
        Cursor c = db.query(TABLE, new String[]{"_id"}, WHERE_TIMELINE, args(projectId),
                null, null, "frameNumber, _id");
        try {
            List<Long> ids = new ArrayList<>(c.getCount());
            while (c.moveToNext()) {
                ids.add(c.getLong(0));
            }
            return ids;
        } finally {
            c.close();
        }
    }

    /**
     * Number the given frames 0..n-1 in list order.
     */
    private static void writeTimeline(SQLiteDatabase db, List<Long> ids) {
        ContentValues values = new ContentValues(1);
        for (int i = 0; i < ids.size(); i++) {
            values.put("frameNumber", i);
            db.update(TABLE, values, "_id=?", new String[]{Long.toString(ids.get(i))});
        }
    }
}
