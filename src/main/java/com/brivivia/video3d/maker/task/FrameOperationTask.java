/*
 * Runs frame edits on a project's timeline as one AsyncTask each: insert, move, remove, copy,
 * paste, flush, clean-up, undo and rendering of a single frame. Each public method sets the
 * optional progress message, then calls execute with a FrameTask subclass. doInBackground stores
 * that task in currentTask and returns its doWork status. On the main thread the dialog is
 * dismissed and the ResultListener gets the status and the task; from the task it can read
 * getResultCode and, for edits that recorded one, an UndoEvent, which can be passed back to undo
 * and run as a task of its own. An AsyncTask instance can be executed only once, so each instance
 * serves a single operation.
 */
package com.brivivia.video3d.maker.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.util.SparseArray;

import com.brivivia.video3d.maker.App;
import com.brivivia.video3d.maker.R;
import com.brivivia.video3d.maker.projects.FileStorage;
import com.brivivia.video3d.maker.projects.ProjectsManager;
import com.brivivia.video3d.maker.projects.db.FramesTable;
import com.brivivia.video3d.maker.util.FileUtils;
import com.brivivia.video3d.maker.utils.geometry.CanvasSize;
import com.vblast.fclib.io.FramesManager;
import com.vblast.fclib.layers.Layer;
import com.vblast.smasher.ImageTools;

import java.io.File;
import java.util.List;

public class FrameOperationTask extends AsyncTask<FrameOperationTask.FrameTask, Void, Integer> {
    /**
     * Used for the dialog and the message strings, and handed to the tasks that need file storage
     * or project access.
     */
    private Context context;
    /**
     * Null when the constructor was asked for no progress dialog, which is why every dialog call
     * first checks for null.
     */
    private ProgressDialog progressDialog;
    private ResultListener listener;
    /**
     * Written on the background thread in runTask and read in onTaskFinished on the main thread,
     * so the listener receives the very task object whose doWork produced the status.
     */
    private FrameTask currentTask;

    public interface ResultListener {
        void onResult(int resultCode, FrameTask editResult);
    }

    /**
     * The dialog is only created here and shown later, in onPreExecute; it is not cancelable, so
     * it stays up until the task finishes or is cancelled.
     */
    public FrameOperationTask(Context context, ResultListener listener, boolean showProgressDialog) {
        this.context = context;
        this.listener = listener;

        if (showProgressDialog) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setCancelable(false);
        }
    }

    /**
     * The message has to be set before execute, because execute calls onPreExecute on the calling
     * thread and that is where the dialog is shown.
     */
    public void insertFrames(long projectId, int insertPosition) {
        if (progressDialog != null)
            progressDialog.setMessage(context.getString(R.string.dialog_progress_inserting_new_frames));

        // Passes 1 as multiple, so the task inserts a new frame before every frame from
        // insertPosition on. The 0 given as singlePosition is not read on that path.
        execute(new InsertFramesTask(
                context,
                projectId,
                1, /* multiple = true */
                0, /* frameIndex */
                insertPosition));
    }

    /**
     * With multiple set to 0 the task creates one frame at insertPosition, which is passed as
     * singlePosition; the trailing 1 fills the position argument, which that path never reads. On
     * success getResultCode reports 1.
     */
    public void insertFrame(long projectId, int insertPosition) {
        if (progressDialog != null)
            progressDialog.setMessage(context.getString(R.string.dialog_progress_inserting_new_frame));

        execute(new InsertFramesTask(
                context,
                projectId,
                0, /* multiple = false */
                insertPosition,
                1));
    }

    /**
     * MoveFramesTask clones the map, so changes the caller makes to frameIdMap after this call
     * reach neither the move nor its undo record.
     */
    public void moveFrames(long projectId, int targetIndex, SparseArray<Long> frameIdMap) {
        if (progressDialog != null)
            progressDialog.setMessage(context.getString(R.string.dialog_progress_moving_frames));

        execute(new MoveFramesTask(projectId, frameIdMap, targetIndex));
    }

    /**
     * skipUndoEvent becomes the task's noUndo flag: it is passed on to removeProjectFrames, and
     * when it is true no undo event is attached to the finished task.
     */
    public void removeFrames(long projectId, SparseArray<Long> frameIdMap, boolean skipUndoEvent) {
        Log.i("FrameUtils", "removeFrames()");

        if (progressDialog != null)
            progressDialog.setMessage(context.getString(R.string.dialog_progress_removing_frames));

        execute(new RemoveFramesTask(
                context,
                projectId,
                frameIdMap,
                skipUndoEvent));
    }

    /**
     * Only files change: the layer images of the given frames are copied into the clipboard
     * directory, and no database row is touched and no undo event is set. getClipboardFrames on
     * the finished task returns the cloned ids that name those files.
     */
    public void copyFrames(long projectId, SparseArray<Long> frameIdMap) {
        if (progressDialog != null)
            progressDialog.setMessage(context.getString(R.string.dialog_progress_copying));

        execute(new CopyFramesTask(context, projectId, frameIdMap));
    }

    /**
     * frameIdMap must hold the ids that were copied, in the same order, because the paste looks up
     * each clipboard image by the copied id at the same index as the new frame.
     */
    public void pasteFrames(long projectId, int position, SparseArray<Long> frameIdMap) {
        if (progressDialog != null)
            progressDialog.setMessage(context.getString(R.string.dialog_progress_pasting_frame));

        execute(new PasteFramesTask(context, projectId, position, frameIdMap));
    }

    /**
     * The listener gets status 0 with the non-negative flushProjectFrames value in getResultCode,
     * or that value itself as the status when it is negative.
     */
    public void flushFrames(long projectId) {
        Log.i("FrameUtils", "flushFrames()");
        execute(new FlushFramesTask(context, projectId));
    }

    /**
     * Finalises the frames a delete took off the timeline once their undo is gone: deletes their
     * rows and layer images.
     */
    public void cleanUp(long projectId) {
        execute(new CleanUpTask(context, projectId));
    }

    public void undo(UndoEvent undoEvent) {
        Log.i("FrameUtils", "undo()");
        // The event runs as its own task. The listener gets 0 on success, or -223 when undo
        // returns false.
        execute(new UndoTask(undoEvent));
    }

    /**
     * Merges the base frame image and the listed layer images into frame_<outputIndex>.png in the
     * output directory; after status 0 the listener reads the file's Uri from
     * LoadFrameTask.getOutputUri.
     */
    public void loadFrame(long projectId, long frameId, int outputIndex, int[] layerIds) {
        if (progressDialog != null)
            progressDialog.setMessage(context.getString(R.string.dialog_progress_loading));

        execute(new LoadFrameTask(context, projectId,
                frameId, outputIndex, layerIds));
    }

    /**
     * AsyncTask calls this on the thread that called execute, before doInBackground starts.
     */
    @Override
    protected void onPreExecute() {
        if (progressDialog != null)
            progressDialog.show();
    }

    @Override
    protected Integer doInBackground(FrameTask... params) {
        return runTask(params);
    }

    /**
     * Only params[0] is run; every public method here passes exactly one task.
     */
    protected Integer runTask(FrameTask... params) {
        currentTask = params[0];
        return currentTask.execute();
    }

    @Override
    protected void onCancelled(Integer result) {
        // AsyncTask calls this instead of onPostExecute when the task was cancelled, once
        // doInBackground has returned.
        onTaskCancelled(result);
    }

    /**
     * The listener gets -33 and a null task, so an undo event that a cancelled run recorded is
     * never delivered.
     */
    protected void onTaskCancelled(Integer result) {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();

        if (listener != null) {
            // -33: task cancelled
            listener.onResult(-33, null);
        }
    }

    @Override
    protected void onPostExecute(Integer result) {
        onTaskFinished(result);
    }

    /**
     * The dialog is dismissed before the listener is called. The listener gets the raw doWork
     * status, together with the task that ran.
     */
    protected void onTaskFinished(Integer result) {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();

        if (listener != null) {
            listener.onResult(
                    result,
                    currentTask);
        }
    }

    // !-----------------------------------------------------------------------------------------

    private static class UndoTask extends FrameTask {
        /**
         * The event is stored as this task's own undoEvent, so doWork can reach it and the
         * listener gets it back together with the status.
         */
        UndoTask(UndoEvent undoEvent) {
            setUndoEvent(undoEvent);
        }

        @Override
        public int getResultCode() {
            // 0 whatever the outcome; whether the undo worked is told by the doWork status alone.
            return 0;
        }

        @Override
        protected int doWork() {
            if (! getUndoEvent().undo()) {
                return -223;
            }
            return 0;
        }
    }

    // !-----------------------------------------------------------------------------------------

    private static class InsertFramesTask extends FrameTask {
        private Context context;
        private long projectId;
        /**
         * 0 makes one frame at singlePosition; any other value inserts a frame before every frame
         * from position on.
         */
        private int multiple;
        private int singlePosition;
        /**
         * The number of frames added: 1 for a single insert, the map size for a multiple one, and
         * 0 when the insert failed.
         */
        private int resultCode;
        private int position;

        InsertFramesTask(Context context, long projectId, int multiple, int singlePosition, int position) {
            this.context = context;
            this.projectId = projectId;
            this.multiple = multiple;
            this.singlePosition = singlePosition;
            this.position = position;
        }

        @Override
        public int getResultCode() {
            return resultCode;
        }

        @Override
        protected int doWork() {
            // The status is 0 on success, -214 when no frame or map came back, and -202 when the
            // database is missing or closed.
            int result = 0;
            SparseArray<Long> frameIdMap = null;
            long frameId = 0L;

            SQLiteDatabase db = App.getDatabase();
            if (db != null && db.isOpen()) {
                if (multiple == 0) {
                    frameId = ProjectsManager.createFrame(db, projectId, singlePosition);
                    // createFrame must return a positive id; 0 or less is taken as failure.
                    if (0L < frameId) {
                        frameIdMap = new SparseArray<>(1);
                        // Keyed by the new frame's position with its id as the value, which is the
                        // map form that PasteFramesUndo hands to removeProjectFrames.
                        frameIdMap.append(singlePosition, frameId);

                        resultCode = 1;
                    } else {
                        result = -214;
                    }
                } else {
                    frameIdMap = ProjectsManager.insertFrameBeforeEach(db, projectId, position);
                    if (frameIdMap == null) {
                        result = -214;
                    } else {
                        resultCode = frameIdMap.size();
                    }
                }

                // Only a successful insert gets an undo; that undo deletes the inserted frames
                // again by id, with noUndo set to true.
                if (result == 0)
                    setUndoEvent(new PasteFramesUndo(context, projectId, frameIdMap));
            } else {
                result = -202;
            }

            return result;
        }
    }

    // !-----------------------------------------------------------------------------------------

    private static class MoveFramesTask extends FrameTask {
        private long projectId;
        private SparseArray<Long> frameIdMap;
        private int resultCode;
        private int targetPosition;

        MoveFramesTask(long projectId, SparseArray<Long> frameIdMap, int targetPosition) {
            this.projectId = projectId;
            // Cloned so the move and its undo record both use the map as it was when the task was
            // built.
            this.frameIdMap = frameIdMap.clone();
            this.targetPosition = targetPosition;
        }

        @Override
        public int getResultCode() {
            return resultCode;
        }

        @Override
        protected int doWork() {
            // This local hides the resultCode field: the local is the doWork status (0, -222 or
            // -202), while the field is the frame count that getResultCode reports.
            int resultCode = 0;
            SQLiteDatabase db = App.getDatabase();
            if (db != null && db.isOpen()) {
                if (! ProjectsManager.updateFrameIds(db, projectId, frameIdMap, targetPosition)) {
                    resultCode = -222;
                } else {
                    this.resultCode = frameIdMap.size();
                    // The undo receives the same map and passes it to replaceFrameIds.
                    setUndoEvent(new MoveFramesUndo(projectId, frameIdMap));
                }
            } else {
                resultCode = -202;
            }

            return resultCode;
        }
    }

    // !-----------------------------------------------------------------------------------------

    public static class MoveFramesUndo extends UndoEvent {
        private long projectId;
        private SparseArray<Long> frameIdMap;

        public MoveFramesUndo(long projectId, SparseArray<Long> frameIdMap) {
            this.projectId = projectId;
            this.frameIdMap = frameIdMap;
        }

        @Override
        public boolean undo() {
            // Returns false when the database is missing or closed.
            boolean result = true;
            SQLiteDatabase db = App.getDatabase();
            if (db != null && db.isOpen()) {
                if (! ProjectsManager.replaceFrameIds(db, projectId, frameIdMap)) {
                    Log.e("FrameUtils", "MoveFramesUndoEvent.undo() -> Failed to undo!");
                }
            } else {
                result = false;
                Log.e("FrameUtils", "MoveFramesUndoEvent.undo() -> Unable to open db!");
            }

            return result;
        }
    }

    // !-----------------------------------------------------------------------------------------

    private static class RemoveFramesTask extends FrameTask {
        private Context context;
        private long projectId;
        private SparseArray<Long> frameIdMap;
        private int resultCode;
        /**
         * When true it goes to removeProjectFrames and keeps the task from setting an undo event.
         */
        boolean noUndo;

        RemoveFramesTask(Context context, long projectId, SparseArray<Long> frameIdMap,
                         boolean noUndo) {
            this.context = context;
            this.projectId = projectId;
            // Cloned for the same reason as in MoveFramesTask; the clone is also the map that the
            // undo event keeps.
            this.frameIdMap = frameIdMap.clone();
            this.noUndo = noUndo;
        }

        @Override
        public int getResultCode() {
            return resultCode;
        }

        @Override
        protected int doWork() {
            int resultCode = 0;

            SQLiteDatabase db = App.getDatabase();
            if (db != null && db.isOpen()) {
                // The removal and any replacement frame commit together: any non-zero status skips
                // setTransactionSuccessful, so endTransaction in the finally block rolls both
                // back.
                db.beginTransaction();
                try {
                    long frameId = 0L;

                    if (! ProjectsManager.removeProjectFrames(context, db, projectId, frameIdMap, noUndo)) {
                        resultCode = -216;
                    } else {
                        // frameId stays 0 unless no frames remain. In that case insertFrame inserts
                        // a new frame at index 0, and an id of 0 or less gives -214 and rolls back.
                        if (ProjectsManager.getFrameTotal(db, projectId) <= 0) { // no more frames so will insert
                            frameId = ProjectsManager.insertFrame(db, projectId, 0);
                            if (0L < frameId) {
                                resultCode = 0;
                            } else {
                                resultCode = -214;
                            }
                        }

                        this.resultCode = frameIdMap.size();

                        // The undo gets the id of the replacement frame, or 0 when none was
                        // inserted, so it can delete that frame before it restores the removed
                        // ones.
                        if (resultCode == 0 && ! noUndo) {
                            setUndoEvent(new RemoveInsertedFramesUndo(context, projectId, frameId, frameIdMap));
                        }
                    }

                    if (resultCode == 0) {
                        db.setTransactionSuccessful();
                    }
                } finally {
                    // In a finally block, so the transaction is closed even when a call throws,
                    // and without a success mark it rolls back.
                    db.endTransaction();
                }
            } else {
                resultCode = -202;
            }

            return resultCode;
        }
    }

    // !-----------------------------------------------------------------------------------------

    public static class RemoveInsertedFramesUndo extends UndoEvent {
        private Context context;
        private long projectId;
        /**
         * The frame inserted because the removal left the project empty, or 0 when none was
         * inserted.
         */
        private long frameId;
        private SparseArray<Long> frameIdMap;

        public RemoveInsertedFramesUndo(Context context, long projectId, long frameId,
                                        SparseArray<Long> frameIdMap) {
            this.context = context;
            this.projectId = projectId;
            this.frameId = frameId;
            this.frameIdMap = frameIdMap;
        }

        @Override
        public boolean undo() {
            // The result is false only when the database is missing or closed; a failure to delete
            // the replacement frame is only logged.
            boolean result = true;
            SQLiteDatabase db = App.getDatabase();
            if (db != null && db.isOpen()) {
                // Only a positive id names a replacement frame; deleting it first keeps it from
                // sitting among the restored frames.
                if (0L < frameId) {
                    if (! ProjectsManager.removeProjectFrame(context, db, projectId, frameId, true)) {
                        Log.e("FrameUtils",
                                "RemoveFramesUndoEvent.undo() -> Unable to remove new frameId!");
                    }
                }

                // The removed frames go back to their old positions.
                FramesTable.restoreFrames(db, projectId, frameIdMap);

                // Check, just in case...
                if (ProjectsManager.getFrameCount(db, projectId) <= 0) {
                    Log.e("FrameUtils",
                            "RemoveFramesUndoEvent.undo() -> Nothing to undo... mm weird... :/");
                }
            } else {
                result = false;
                Log.e("FrameUtils", "RemoveFramesUndoEvent.undo() -> Unable to open db!");
            }

            return result;
        }
    }

    // !-----------------------------------------------------------------------------------------

    private static class FlushFramesTask extends FrameTask {
        private Context context;
        private long projectId;
        private int resultCode;

        FlushFramesTask(Context context, long projectId) {
            this.context = context;
            this.projectId = projectId;
        }

        @Override
        public int getResultCode() {
            return resultCode;
        }

        @Override
        protected int doWork() {
            // Starts at -202, so a missing or closed database needs no else branch of its own.
            int resultCode = -202;

            SQLiteDatabase db = App.getDatabase();
            if (db != null && db.isOpen()) {
                int flushResult = ProjectsManager.flushProjectFrames(context, db, projectId);
                // A non-negative flushProjectFrames result is kept for getResultCode while doWork
                // reports 0; a negative one is passed on as the status.
                if (0 <= flushResult) {
                    resultCode = 0;
                    this.resultCode = flushResult;
                } else {
                    resultCode = flushResult;
                }
            }

            return resultCode;
        }
    }

    // !-----------------------------------------------------------------------------------------

    private static class CleanUpTask extends FrameTask {
        private Context context;
        private long projectId;
        private int resultCode;

        CleanUpTask(Context context, long projectId) {
            this.context = context;
            this.projectId = projectId;
        }

        @Override
        public int getResultCode() {
            return resultCode;
        }

        @Override
        protected int doWork() {
            SQLiteDatabase db = App.getDatabase();
            if (db == null || ! db.isOpen()) {
                return -202;
            }

            // Frames taken off the timeline have a negative frame number.
            SparseArray<Long> removed = new SparseArray<>();
            // Only _id and frameNumber are read, at column indexes 0 and 1.
            Cursor frames = FramesTable.queryAllFrames(db, "_id,frameNumber", projectId);
            try {
                while (frames.moveToNext()) {
                    if (frames.getInt(1) < 0) {
                        // Keys run 0, 1, 2 in the order the rows are found, so removed is a dense
                        // list of frame ids.
                        removed.append(removed.size(), frames.getLong(0));
                    }
                }
            } finally {
                // Closed in finally, so the cursor is released even when reading a row throws.
                frames.close();
            }

            // When nothing was found the removal is skipped, and the task reports status 0 with a
            // count of 0.
            if (0 < removed.size()
                    && ! ProjectsManager.removeProjectFrames(context, db, projectId, removed, true)) {
                return -216;
            }
            // The count of frames finalised, reported through getResultCode.
            resultCode = removed.size();
            return 0;
        }
    }

    // !-----------------------------------------------------------------------------------------

    public static class CopyFramesTask extends FrameTask {
        private Context context;
        private long projectId;
        private SparseArray<Long> clipboardFrames;

        CopyFramesTask(Context context, long projectId, SparseArray<Long> frameIdMap) {
            this.context = context;
            this.projectId = projectId;
            // Cloned so the ids kept for the paste don't change when the caller's map changes.
            this.clipboardFrames = frameIdMap.clone();
        }

        @Override
        public int getResultCode() {
            return 0;
        }

        @Override
        protected int doWork() {
            int frameTotal = clipboardFrames.size();

            File tempDir = FileStorage.getTempDir(context);
            File framesDir = FileStorage.getDataDir(context);
            if (tempDir == null || framesDir == null) {
                // -221 when the temp or data directory can't be had.
                return -221;
            }

            SQLiteDatabase db = App.getDatabase();
            if (db == null || ! db.isOpen()) {
                return -202;
            }

            // framesViewer under the temp directory is the clipboard; PasteFramesTask reads its
            // images from the same place.
            File clipboardDir = new File(tempDir, "framesViewer");
            if (! clipboardDir.isDirectory() && ! clipboardDir.mkdirs()) {
                Log.e("FrameUtils", "CopyTask() -> Unable to create the clipboard directory!");
                return -219;
            }

            List<Layer> layerList = ProjectsManager.getProjectLayers(db, projectId);
            if (layerList == null) {
                return -225;
            }

            // Emptied before the copy so that only images of the current selection are in the
            // clipboard.
            FileUtils.cleanDirectory(clipboardDir, false);
            File frameFile;
            File targetFile;
            for (Layer layer : layerList) {
                for (int i=0; i<frameTotal; i++) {
                    long frameId = clipboardFrames.valueAt(i);
                    // Each layer file of each selected frame is looked up in the project's data
                    // directory.
                    frameFile = FileStorage.getFrameLayerFile(framesDir, projectId, layer.id, frameId);
                    // A frame with no image on a layer is skipped, so the clipboard can hold fewer
                    // files than layers times frames.
                    if (frameFile.exists()) {
                        // Clipboard names join the layer id and the frame id; for example, layer 3
                        // and frame 42 give l3f42.png.
                        targetFile = new File(clipboardDir,
                                "l" + layer.id +
                                        "f" + frameId + ".png");

                        // A failed copy empties the directory and ends the copy with -45.
                        if (! ImageTools.copyImage(frameFile.getAbsolutePath(),
                                targetFile.getAbsolutePath())) {
                            FileUtils.cleanDirectory(clipboardDir, false);
                            return -45;
                        }
                    }
                }
            }

            return 0;
        }

        /**
         * The cloned ids whose clipboard files this copy wrote, in the order that pasteFrames
         * expects.
         */
        public SparseArray<Long> getClipboardFrames() {
            return clipboardFrames;
        }
    }

    // !-----------------------------------------------------------------------------------------

    public static class PasteFramesUndo extends UndoEvent {
        private Context context;
        private long projectId;
        private SparseArray<Long> frameIdMap;

        public PasteFramesUndo(Context context, long projectId, SparseArray<Long> frameIdMap) {
            this.context = context;
            this.projectId = projectId;
            this.frameIdMap = frameIdMap;
        }

        @Override
        public boolean undo() {
            boolean result;
            SQLiteDatabase db = App.getDatabase();
            if (db != null && db.isOpen()) {
                // Deletes the frames that were inserted, by id, with noUndo set to true.
                result = ProjectsManager.removeProjectFrames(context, db, projectId, frameIdMap, true);
            } else {
                result = false;
                Log.e("FrameUtils", "MoveFramesUndoEvent.undo() -> Unable to open db!");
            }

            return result;
        }
    }

    // !-----------------------------------------------------------------------------------------

    private static class PasteFramesTask extends FrameTask {
        private Context context;
        private long projectId;
        private SparseArray<Long> frameIdMap;
        private int position;
        private int resultCode;

        PasteFramesTask(Context context, long projectId, int position,
                        SparseArray<Long> frameIdMap) {
            this.context = context;
            this.projectId = projectId;
            this.position = position;
            // Cloned so the copied ids used for the file lookups stay as they were when the paste
            // was asked for.
            this.frameIdMap = frameIdMap.clone();
        }

        @Override
        public int getResultCode() {
            return resultCode;
        }

        @Override
        protected int doWork() {
            // As many new frames are inserted as there are copied ids.
            int frameTotal = frameIdMap.size();

            File tempDir = FileStorage.getTempDir(context);
            File framesDir = FileStorage.getDataDir(context);
            if (tempDir == null || framesDir == null) {
                return -221;
            }

            // The same clipboard directory that CopyFramesTask fills; it is created if missing, so
            // a paste with no copy before it still finds a directory.
            File clipboardDir = new File(tempDir, "framesViewer");
            if (! clipboardDir.isDirectory() && ! clipboardDir.mkdirs()) {
                return -219;
            }

            SQLiteDatabase db = App.getDatabase();
            if (db == null || ! db.isOpen()) {
                return -202;
            }

            List<Layer> layerList = ProjectsManager.getProjectLayers(db, projectId);
            if (layerList == null) {
                return -225;
            }

            // File copies run inside the transaction. It commits when insertFrames returns a map,
            // and rolls back with -224 when it returns null.
            db.beginTransaction();
            try {
                int result = 0;

                // This local map of new ids hides the field, which still holds the copied ids;
                // entry i of one is paired with entry i of the other.
                SparseArray<Long> frameIdMap = ProjectsManager
                        .insertFrames(db, projectId, position, frameTotal);
                if (frameIdMap != null) {
                    File sourceFile;
                    File targetFile;
                    for (Layer layer : layerList) {
                        // For i = 0 the image l<layer>f<first copied id>.png goes to that layer's
                        // file for the first new frame.
                        for (int i=0; i<frameTotal; i++) {
                            // clipboard files are named after the copied frame ids
                            sourceFile = new File(clipboardDir, "l" + layer.id +
                                    "f" + this.frameIdMap.valueAt(i) + ".png");
                            // A copied frame with no image on a layer leaves that layer empty for
                            // the new frame.
                            if (sourceFile.exists()) {
                                targetFile = FileStorage.getFrameLayerFile(
                                        framesDir, projectId, layer.id, frameIdMap.valueAt(i));

                                if (! ImageTools.copyImage(
                                        sourceFile.getAbsolutePath(), targetFile.getAbsolutePath())
                                ) {
                                    FileUtils.cleanDirectory(clipboardDir, false);
                                    break;
                                }
                            }
                        }
                    }
                } else {
                    result = -224;
                }

                // result stays 0 whenever insertFrames returned a map, so the insert commits and
                // gets an undo.
                if (result == 0) {
                    resultCode = frameIdMap.size();
                    db.setTransactionSuccessful();
                    // The undo deletes the new frames by id, which takes the paste back out.
                    setUndoEvent(new RestoreRemovedFramesUndo(context, projectId, frameIdMap));
                }

                return result;
            } finally {
                db.endTransaction();
            }
        }
    }

    // !-----------------------------------------------------------------------------------------

    public static class RestoreRemovedFramesUndo extends UndoEvent {
        private Context context;
        private long projectId;
        private SparseArray<Long> frameIds;

        public RestoreRemovedFramesUndo(Context context, long projectId, SparseArray<Long> frameIds) {
            this.context = context;
            this.projectId = projectId;
            this.frameIds = frameIds;
        }

        @Override
        public boolean undo() {
            boolean result;
            SQLiteDatabase db = App.getDatabase();
            if (db != null && db.isOpen()) {
                // Deletes the given frames with noUndo set to true; PasteFramesTask uses it to
                // remove the frames it pasted.
                result = ProjectsManager.removeProjectFrames(context, db, projectId, frameIds, true);
            } else {
                result = false;
                Log.e("FrameUtils", "RemoveFramesUndoEvent.undo() -> Unable to open db!");
            }

            return result;
        }
    }

    // !-----------------------------------------------------------------------------------------

    public static abstract class UndoEvent {
        /**
         * Returns whether the change could be reverted; UndoTask turns false into status -223.
         */
        public abstract boolean undo();
    }

    // !-----------------------------------------------------------------------------------------

    public static class LoadFrameTask extends FrameTask {
        private Context context;
        private long projectId;
        private long frameId;
        private int outputIndex;
        private int[] layerIds;
        private Uri outputUri; // cached output

        LoadFrameTask(Context context, long projectId, long frameId,
                      int outputIndex, int[] layerIds) {
            this.context = context;
            this.projectId = projectId;
            this.frameId = frameId;
            this.outputIndex = outputIndex;
            this.layerIds = layerIds;
        }

        /**
         * Null until doWork saves the image with status 0.
         */
        public Uri getOutputUri() {
            return outputUri;
        }

        @Override
        public int getResultCode() {
            // 0 whatever the outcome; the listener reads the doWork status and getOutputUri
            // instead.
            return 0;
        }

        @Override
        protected int doWork() {
            int result = 0;

            File projectFolder = FileStorage.getProjectDir(context, projectId);
            if (projectFolder == null) {
                // -221 when the project directory can't be had.
                return -221;
            }

            CanvasSize size = ProjectsManager.getProjectCanvasSize(projectId);
            if (size == null) {
                // -202 when the project has no canvas size.
                return -202;
            }

            // The output bitmap matches the project's canvas, so every rendered frame has the same
            // size.
            Bitmap output = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);

            // Slot 0 holds the base frame image and slots 1 to n hold the layer images in layerIds
            // order; with layerIds {4, 7} the array holds three paths.
            String[] filePaths = new String[layerIds.length + 1];
            filePaths[0] = projectFolder.getAbsolutePath() + "/" + FileStorage.getBaseFrameName();
            for (int i=0; i<layerIds.length; i++) {
                filePaths[i+1] = projectFolder.getAbsolutePath() + "/" +
                        FileStorage.getLayerFileName(layerIds[i], frameId);
            }

            if (FramesManager.loadFrame(filePaths, null, output)) {
                File outputFile = new File(FileStorage.getOutputDir(context),
                        "frame_" + outputIndex + ".png");
                // The status from saveBitmap becomes the result, and the Uri is set only when it
                // is 0.
                result = FileStorage.saveBitmap(outputFile, output);
                if (result == 0) {
                    outputUri = Uri.fromFile(outputFile);
                }
            } else {
                // -30 when FramesManager.loadFrame returns false.
                result = -30;
            }

            // Reached on every path after the bitmap was made, so its pixel memory is freed
            // whether or not the save worked.
            output.recycle();

            return result;
        }
    }

    // !-----------------------------------------------------------------------------------------

    public static abstract class FrameTask {
        /**
         * Stays null unless the task set one: the edit tasks set it only after a successful
         * change, and UndoTask sets it in its constructor.
         */
        private UndoEvent undoEvent;

        public UndoEvent getUndoEvent() {
            return undoEvent;
        }

        void setUndoEvent(UndoEvent undoEvent) {
            this.undoEvent = undoEvent;
        }

        /**
         * Package-private entry that runTask calls; it only forwards to doWork.
         */
        int execute() {
            return doWork();
        }

        /**
         * A count or other value that the task stores for the listener to read after the run.
         */
        public abstract int getResultCode();

        /**
         * Runs on the background thread; its return value is the status the listener gets, with 0
         * for success in these tasks.
         */
        protected abstract int doWork();
    }

    // !-----------------------------------------------------------------------------------------
}
