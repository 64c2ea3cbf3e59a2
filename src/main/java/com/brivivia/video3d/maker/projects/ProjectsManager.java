package com.brivivia.video3d.maker.projects;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.SparseArray;

import com.brivivia.video3d.maker.App;
import com.brivivia.video3d.maker.R;
import com.brivivia.video3d.maker.projects.db.FramesTable;
import com.brivivia.video3d.maker.projects.db.ProjectsDatabase;
import com.brivivia.video3d.maker.projects.db.model.ProjectInfo;
import com.brivivia.video3d.maker.util.FileUtils;
import com.brivivia.video3d.maker.utils.geometry.CanvasSize;
import com.vblast.fclib.io.FramesManager;
import com.vblast.fclib.layers.Layer;
import com.vblast.fclib.layers.LayersManager;
import com.vblast.smasher.ImageTools;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Vector;

/**
 * Manages animation projects stored in the db and on external storage.
 */
public class ProjectsManager {

    private static final String TAG = "ProjectsManager";

    /** Local broadcast sent when a project is removed. */
    public static final String ACTION_PROJECT_MODIFIED = "com.brivivia.video3d.maker.action.PROJECT_MODIFIED";

    public static interface ProgressListener {
        public void onProgress(int percentCopied);
    }

    /**
     * Create a new project with a default layer into the db and perform other operations on file system.
     *
     * @param ctx
     * @param project
     * @return Project id or negative error code: <pre>
     * -202 db not open
     * -221 external storage not accessible
     * -215 project insert failed
     * -214 first frame insert failed
     * -219 project directory creation failed
     * </pre>
     */
    public static long createProject(Context ctx, ProjectInfo project) {

        long projectId;

        SQLiteDatabase db = App.getDatabase();

        // Passing true asks insertProject for a default layer and a first frame, so this path can
        // also return -214.
        if (db != null && db.isOpen()) {
            projectId = insertProject(ctx, db, project, true);
        } else {
            projectId = -202L;
        }

        return projectId;
    }

    /**
     * Create a new project into the given db and perform other operations on file system.
     *
     * @param ctx - Project context
     * @param db - project database
     * @param project
     * @return Project id or negative error code: <pre>
     * -221 external storage not accessible
     * -215 project insert failed
     * -219 project directory creation failed
     * </pre>
     */
    public static long createProjectWithDb(Context ctx, SQLiteDatabase db, ProjectInfo project) {
        // Unlike createProject, no default layer or first frame is created, and the given db is
        // used without an open check. Errors are -221, -215 or -219.
        return insertProject(ctx, db, project, false);
    }

    /**
     * Load a project from the db.
     *
     * @param projectId
     * @return a ProjectInfo or null if project not found in db
     */
    public static ProjectInfo getProject(long projectId) {

        ProjectInfo project = null;

        SQLiteDatabase db = App.getDatabase();

        if (db != null && db.isOpen()) {
            Cursor c = ProjectsDatabase.queryProject(db,
                    "_id,name,canvasWidth,canvasHeight,fps,toolsState,layersState,tracksState,backgroundData,backgroundType",
                    projectId);

            // Null is returned when the row is missing, and also when the db is closed.
            if (c.moveToFirst()) {
                project = new ProjectInfo(c);
            } else {
                // Project not found in db
                Log.e(TAG, "getProject() -> Project not found in db!");
            }

            c.close();

        } else {
            Log.e(TAG, "getProject() -> Db is not open!");
        }

        return project;
    }

    /**
     * Get project canvas size.
     *
     * @param projectId
     * @return a CanvasSize or null if project not found in db
     */
    public static CanvasSize getProjectCanvasSize(long projectId) {

        CanvasSize size = null;

        SQLiteDatabase db = App.getDatabase();

        if (db != null && db.isOpen()) {
            Cursor c = ProjectsDatabase.queryProject(db, "canvasWidth,canvasHeight", projectId);

            if (c.moveToFirst()) {
                // Null is returned when the project is missing or the db is closed.
                size = new CanvasSize(c.getInt(0), // width
                        c.getInt(1)); // height
            } else {
                // Project not found in db
                Log.e(TAG, "getProjectCanvasSize() -> Project not found in db!");
            }

            c.close();

        } else {
            Log.e(TAG, "getProjectCanvasSize() -> Db is not open!");
        }

        return size;
    }

    /**
     * Update a project.
     *
     * @param project
     * @return true if success
     */
    public static boolean updateProject(ProjectInfo project) {

        boolean result = false;

        SQLiteDatabase db = App.getDatabase();

        if (db != null && db.isOpen()) {

            result = ProjectsDatabase.updateProject(db, project);

        } else {
            Log.e(TAG, "updateProject() -> Db is not open!");
        }

        return result;
    }

    /**
     * Update project layers state.
     *
     * @param projectId
     * @param layersState
     * @return true if success
     */
    public static boolean updateProjectLayersState(final long projectId, String layersState) {

        boolean result = false;

        SQLiteDatabase db = App.getDatabase();

        if (db != null && db.isOpen()) {

            result = ProjectsDatabase.updateLayersState(db, projectId, layersState);

        } else {
            Log.e(TAG, "updateProjectLayersState() -> Db is not open!");
        }

        return result;
    }

    /**
     * Update project tools state.
     *
     * @param projectId
     * @param toolsState
     * @return true if success
     */
    public static boolean updateProjectToolsState(final long projectId, String toolsState) {

        boolean result = false;

        SQLiteDatabase db = App.getDatabase();

        if (db != null && db.isOpen()) {

            result = ProjectsDatabase.updateToolsState(db, projectId, toolsState);

        } else {
            Log.e(TAG, "updateProjectToolsState() -> Db is not open!");
        }

        return result;
    }

    /**
     * Remove a project.
     *
     * @param ctx
     * @param projectId
     * @param caller - will be broadcasted to react only where needed (can be null)
     * @return true if success
     */
    public static boolean removeProject(Context ctx, final long projectId, final String caller) {

        boolean success = false;

        SQLiteDatabase db = App.getDatabase();
        File projectDir = FileStorage.getProjectDir(ctx, projectId);

        if (projectDir != null) {

            if (db != null && db.isOpen()) {
                // The frame rows, the project row and the project directory are removed in one
                // transaction. If cleaning the directory throws, the db deletes are rolled back.
                db.beginTransaction();
                try {
                    // Frames are deleted before the project row that they belong to.
                    FramesTable.flushFrames(db, projectId);
                    ProjectsDatabase.deleteProject(db, projectId);
                    FileUtils.cleanDirectory(projectDir, true);

                    db.setTransactionSuccessful();
                    success = true;

                } finally {
                    db.endTransaction();
                }

            } else {
                Log.e(TAG, "removeProject() -> Db is not open!");
            }

            // Notify removed project
            if (success) {
                Intent msg = new Intent(ACTION_PROJECT_MODIFIED);
                msg.putExtra("caller", caller);
                LocalBroadcastManager.getInstance(ctx).sendBroadcast(msg);
            }

        } else {
            Log.e(TAG, "removeProject() -> External storage not accessible!");
        }

        return success;
    }

    /**
     * Create a copy of the given project.
     *
     * @param ctx
     * @param projectId
     * @param progress - listener for progress (can be null)
     * @return new project id or negative error code:<pre>
     * -202 db not open
     * -221 external storage not accessible
     * </pre>
     * May also return other negative error codes defined in {@link #insertProject(Context, SQLiteDatabase, ProjectInfo, boolean)}
     */
    public static long cloneProject(Context ctx, final long projectId,
                                     ProgressListener progress) {

        SQLiteDatabase db = App.getDatabase();
        File dataDir = FileStorage.getDataDir(ctx);
        ProjectInfo cloneProject = null;
        int errCode = 0;

        if (dataDir != null) {
            if (db != null && db.isOpen()) {

                if (progress != null) {
                    progress.onProgress(0);
                }

                ProjectInfo project = getProject(projectId);
                // The clone starts as a copy of the source info. Only the name and layersState are
                // set explicitly.
                cloneProject = new ProjectInfo(project);

                // Append "copy" postfix to cloned project name
                cloneProject.name = cloneProject.name + " (copy)";
                cloneProject.layersState = project.layersState; //Can be null

                // Clone project in db
                long cloneId = insertProject(ctx, db, cloneProject, false);

                // Frames and files are cloned only after the new project row exists, because the
                // clone's directories and frame rows are keyed by its id.
                if (0 < cloneId) {
                    cloneProject.id = cloneId;

                    LayersManager layersMan = new LayersManager();
                    // The source layers state drives which layer directories and layer files are
                    // copied. Layer ids are reused unchanged in the clone.
                    layersMan.loadState(project.layersState);

                    // Source and result files
                    File srcBgImgFile = null;
                    File destBgImgFile = null;

                    // Clone bg image (if any)
                    srcBgImgFile = FileStorage.getBackgroundImageFile(dataDir, project.id);
                    // A missing background image is not an error. Copy failures here and for frame
                    // layers are only logged and never set errCode.
                    if (srcBgImgFile.exists()) {
                        destBgImgFile = FileStorage.getBackgroundImageFile(dataDir, cloneProject.id);
                        if (!ImageTools.copyImage(srcBgImgFile.getAbsolutePath(), destBgImgFile.getAbsolutePath())) {
                            Log.e(TAG, "cloneProject() -> Unable to clone bg image! e" + errCode);
                        }
                    } else {
                        Log.w(TAG, "cloneProject() -> The source project doesn't have bg image!");
                    }

                    // Progress runs 0 at start, 4 after the background image, 4..99 across frames,
                    // and 100 at the end.
                    if (progress != null) {
                        progress.onProgress(4);
                    }

                    Cursor c = FramesTable.queryFrames(db, "_id,frameNumber", project.id);
                    int total = c.getCount();
                    // 96 is the share of the 0-100 progress range given to frame copying, on top
                    // of the 4 already reported.
                    int progressSlice = 96;

                    int layersTotal = layersMan.getLayersCount();

                    // Create dirs for each layer
                    for (int i = 0; i < layersTotal; i++) {
                        // Layer directories must exist before any frame layer file is copied into
                        // them.
                        FileStorage.createDir(FileStorage.getLayerDir(dataDir, cloneProject.id, layersMan.getLayerId(i)));
                    }

                    // Clone all frames
                    long cloneFrameId = 0;
                    // Each source frame gets a new frame row in the clone with the same frame
                    // number. Its layer files are written under the new frame id.
                    while (c.moveToNext()) {
                        cloneFrameId = FramesTable.addFrame(db, cloneProject.id, c.getInt(1));
                        File srcFrameLayerFile;
                        File destFrameLayerFile;

                        for (int i = 0; i < layersTotal; i++) {
                            srcFrameLayerFile = FileStorage.getFrameLayerFile(
                                    dataDir,
                                    project.id, // Source project id
                                    layersMan.getLayerId(i),
                                    c.getLong(0) // Source frame id
                            );

                            // Clone frame layer
                            if (srcFrameLayerFile.exists()) {
                                destFrameLayerFile = FileStorage.getFrameLayerFile(
                                        dataDir,
                                        cloneProject.id,
                                        layersMan.getLayerId(i),
                                        cloneFrameId
                                );

                                if (!ImageTools.copyImage(srcFrameLayerFile.getAbsolutePath(), destFrameLayerFile.getAbsolutePath())) {
                                    Log.e(TAG, "cloneProject() -> Unable to clone frame layer! e" + errCode);
                                }
                            }
                        }

                        // The position is 0-based, so the frames step never reports 100 itself.
                        // For example, with 50 frames the 25th frame (position 24) reports
                        // 24*96/50 + 4 = 46 + 4 = 50. With zero frames this loop never runs, so
                        // there is no division by zero.
                        if (progress != null) {
                            // Remap current progress
                            int progressVal = ((c.getPosition() * progressSlice) / total) + 4;
                            progress.onProgress(progressVal);
                        }
                    }
                    c.close();

                    if (progress != null) {
                        progress.onProgress(100);
                    }

                } else {
                    // The negative code from insertProject becomes the result. The clone has no row,
                    // so the source id it was copied with is cleared and the source stays.
                    errCode = (int) cloneId;
                    cloneProject.id = 0;
                }
            } else {
                errCode = -202;
                Log.e(TAG, "removeProject() -> Db is not open!");
            }
        } else {
            Log.e(TAG, "cloneProject() -> External storage not accessible!");
            return -221L;
        }

        // errCode is non-zero only for a failed insert or a closed db. Otherwise the clone's id is
        // returned.
        if (errCode != 0) {
            if (cloneProject != null && 0 < cloneProject.id) {
                ProjectsManager.removeProject(ctx, cloneProject.id, null);
            }

            return errCode;
        }

        return cloneProject.id;
    }

    /**
     * Save project thumbnail as PNG.
     *
     * @param ctx
     * @param projectId
     * @param thumb
     * @return 0 if operation succeed or error code if fail: <pre>
     * -221 external storage not accessible
     * -206 file not found
     * -45 write failed
     * </pre>
     */
    public static int saveProjectThumbnail(Context ctx, final long projectId, Bitmap thumb) {

        int err = 0;

        File thumbFile = FileStorage.getProjectBackgroundFile(ctx, projectId);

        if (thumbFile != null) {

            try {
                FileOutputStream out = new FileOutputStream(thumbFile);
                // PNG is lossless, so the quality argument 0 does not reduce image quality.
                thumb.compress(Bitmap.CompressFormat.PNG, 0, out);
                out.close();

            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get -206 instead of -45.
                err = -206;
            } catch (IOException e) {
                err = -45;
            }

        } else {
            err = -221;
        }

        return err;
    }

    /**
     * @see FramesTable#countFrames(SQLiteDatabase, long)
     */
    public static int getFrameTotal(SQLiteDatabase db, long projectId) {
        return FramesTable.countFrames(db, projectId);
    }

    /**
     * @see FramesTable#queryFrames(SQLiteDatabase, String, long)
     */
    public static Cursor queryFrames(
            SQLiteDatabase db,
            String projection,
            long projectId
    ) {
        return FramesTable.queryFrames(db, projection, projectId);
    }

    /**
     * @see FramesTable#queryFrameId(SQLiteDatabase, long, long)
     */
    public static long getFrameId(
            SQLiteDatabase db,
            long projectId,
            int frameNumber) {

        // The frame number is widened to long to match the FramesTable signature.
        return FramesTable.queryFrameId(db, projectId, frameNumber);
    }

    /**
     * @see FramesTable#insertFrame(SQLiteDatabase, long, int)
     */
    public static long insertFrame(
            SQLiteDatabase db,
            long projectId,
            int frameNumber) {

        return FramesTable.insertFrame(db, projectId, frameNumber);
    }

    /**
     * Perform a clone of a project frame: a new frame is added at the given number
     * and every project layer of the source frame is copied into it.
     *
     * @param db
     * @param fm
     * @param projectId - project the frame belongs to
     * @param srcFrameId - source frame id to be cloned
     * @param frameNumber - number of the new frame
     * @return new frame id or -1 if fail
     */
    public static long cloneFrame(
            SQLiteDatabase db,
            FramesManager fm,
            long projectId,
            long srcFrameId,
            int frameNumber) {

        // The new frame row and its layer copies share one transaction. Failed layer copies are
        // only logged, and the frame is still committed.
        db.beginTransaction();

        long cloneFramesId;

        try {
            cloneFramesId = insertFrame(db, projectId, frameNumber);

            // A non-positive id from insertFrame means no frame was added. The transaction is
            // then left unmarked and -1 is returned.
            if (0 < cloneFramesId) {
                List<Layer> layers = getProjectLayers(db, projectId);
                for (Layer layer : layers) {
                    // Source and destination use the same layer id, because both frames belong to
                    // the same project.
                    boolean cloned = fm.cloneFrameLayer(
                            srcFrameId,
                            layer.id,
                            cloneFramesId,
                            layer.id
                    );
                    if (!cloned) {
                        Log.e(TAG, "cloneProject() -> Unable to clone frame layer!");
                    }
                }

                db.setTransactionSuccessful();
            } else {
                cloneFramesId = -1L;
            }
        } finally {
            db.endTransaction();
        }

        return cloneFramesId;
    }

    /**
     * Add a new frame to the given project.
     *
     * @param db
     * @param projectId
     * @param frameNumber
     * @return new frame id or less than zero if fail
     * @see FramesTable#insertFrame(SQLiteDatabase, long, int)
     */
    public static long createFrame(
            SQLiteDatabase db,
            final long projectId,
            final int frameNumber) {

        return FramesTable.insertFrame(db, projectId, frameNumber);
    }

    /**
     * See {@link FramesTable#insertFrames(SQLiteDatabase, long, int, int)}
     * for details
     *
     * @param db
     * @param projectId
     * @param start - frame number
     * @param count - number of new frames
     * @return a sparse array with frame IDs keyed by their number
     */
    public static SparseArray<Long> insertFrames(
            SQLiteDatabase db,
            long projectId,
            int start,
            int count) {

        return FramesTable.insertFrames(db, projectId, start, count);
    }

    /**
     * See {@link FramesTable#insertFrameBeforeEach(SQLiteDatabase, long, int)} for details
     *
     * @param db
     * @param projectId
     * @param start - frame number
     * @return a sparse array with frame IDs keyed by their number
     */
    public static SparseArray<Long> insertFrameBeforeEach(
            SQLiteDatabase db,
            long projectId,
            int start) {

        return FramesTable.insertFrameBeforeEach(db, projectId, start);
    }

    /**
     * See {@link FramesTable#updateFrameIds(SQLiteDatabase, long, SparseArray, int)}
     * for details
     *
     * @param db
     * @param projectId
     * @param positionId - key-value pair array with frame positions keys/numbers
     * and frame ids
     * @return true if update succeed
     */
    public static boolean updateFrameIds(
            SQLiteDatabase db,
            final long projectId,
            SparseArray<Long> positionId,
            final int targetPosition) {

        return FramesTable.updateFrameIds(db, projectId, positionId, targetPosition);
    }

    /**
     * Attach frame ids to given project number positions.
     *
     * @param db
     * @param projectId
     * @param positionId - key-value pair with position in project and frame id
     * @return true if success
     */
    public static boolean replaceFrameIds(
            SQLiteDatabase db,
            final long projectId,
            SparseArray<Long> positionId
    ) {

        return FramesTable.replaceFrameIds(db, projectId, positionId);
    }

    /**
     * Remove a project frame and optionally its layer images.
     *
     * @param ctx
     * @param db
     * @param projectId
     * @param frameId
     * @param deleteImages
     * @return result of the db removal
     */
    public static boolean removeProjectFrame(
            Context ctx,
            SQLiteDatabase db,
            final long projectId,
            final long frameId,
            boolean deleteImages
    ) {

        boolean success = false;
        File dataDir = FileStorage.getDataDir(ctx);

        if (dataDir != null) {

            // The db row is removed before the image files. The returned value reflects only the
            // db removal, not the file deletions.
            success = FramesTable.removeFrame(db, frameId, deleteImages);
            if (deleteImages) {
                List<Layer> layers = getProjectLayers(db, projectId);
                File layerFrame = null;

                for (Layer layer : layers) {
                    layerFrame = FileStorage.getFrameLayerFile(
                            dataDir,
                            projectId,
                            layer.id,
                            frameId);

                    if (layerFrame.exists()) {
                        layerFrame.delete();
                    }
                }
            }

        } else {
            Log.e(TAG, "removeProjectFrame() -> External storage not accessible!");
        }

        return success;
    }

    /**
     * Remove multiple frames from project. Uses the current transaction if one is
     * active, otherwise runs in its own.
     *
     * @param ctx
     * @param db    SQliteDatabase instance
     * @param projectId
     * @param positionToId frame ids keyed by their position
     * @param deleteImages also delete the frame layer images
     * @return false if external storage is not accessible
     */
    public static boolean removeProjectFrames(
            Context ctx,
            SQLiteDatabase db,
            long projectId,
            SparseArray<Long> positionToId,
            boolean deleteImages) {

        final int total = positionToId.size();
        // Joins the caller's transaction when one is open. Only a transaction that this method
        // began is committed or ended here.
        final boolean inTransaction = db.inTransaction();
        final File dataDir = FileStorage.getDataDir(ctx);

        boolean success = false;

        if (dataDir != null) {
            if (!inTransaction) {
                db.beginTransaction();
            }

            try {
                File layerFrameFile = null;

                // This flag both gates deletion of the layer image files and is passed on to
                // FramesTable.removeFrames.
                if (deleteImages) {
                    List<Layer> layers = getProjectLayers(db, projectId);
                    for (Layer layer : layers) {
                        for (int idx = 0; idx < total; idx++) {
                            // The image files are keyed by frame id, the array values. The keys
                            // are positions.
                            layerFrameFile = FileStorage.getFrameLayerFile(dataDir, projectId, layer.id, positionToId.valueAt(idx).longValue());

                            // File deletions happen outside the db and are not undone if the
                            // transaction later rolls back.
                            if (layerFrameFile.exists()) {
                                layerFrameFile.delete();
                            }
                        }
                    }
                }

                // Remove frames data from db
                FramesTable.removeFrames(db, projectId, positionToId, deleteImages);

                if (!inTransaction) {
                    db.setTransactionSuccessful();
                }
                success = true;

            } finally {
                if (!inTransaction) {
                    db.endTransaction();
                }
            }
        } else {
            Log.e(TAG, "removeProjectFrames() -> External storage not accessible!");
        }

        return success;
    }

    /**
     * @see FramesTable#countFrames(SQLiteDatabase, long)
     * @param db
     * @param projectId
     * @return frame count
     */
    public static int getFrameCount(SQLiteDatabase db, final long projectId) {
        return FramesTable.countFrames(db, projectId);
    }

    /**
     * Flush all project frames from file system and database.
     *
     * @param ctx
     * @param db
     * @param projectId
     * @return Total flushed frames or negative error code:<pre>
     * -221 - External storage not accessible
     * </pre>
     */
    public static int flushProjectFrames(
            Context ctx,
            SQLiteDatabase db,
            long projectId) {

        // Stays -221 only when there is no data dir. Otherwise the frame count from flushFrames is
        // returned.
        int total = -221;
        final boolean inTransaction = db.inTransaction();
        File dataDir = FileStorage.getDataDir(ctx);

        if (dataDir != null) {
            Cursor frames = FramesTable.queryAllFrames(db, "_id", projectId);
            List<Layer> layers = getProjectLayers(db, projectId);
            File frameLayerFile = null;

            if (!inTransaction) {
                db.beginTransaction();
            }
            try {
                // With no layers there are no layer files to delete. The owned transaction is then
                // ended without being marked successful, but the frames are still flushed below.
                if (!layers.isEmpty()) {
                    long frameId;
                    while (frames.moveToNext()) {
                        frameId = frames.getLong(0);
                        for (Layer layer : layers) {
                            frameLayerFile = FileStorage.getFrameLayerFile(dataDir, projectId, layer.id, frameId);
                            if (frameLayerFile.exists()) {
                                frameLayerFile.delete();
                            }
                        }
                    }
                    if (!inTransaction) {
                        db.setTransactionSuccessful();
                    }
                } else {
                    Log.e(TAG, "flushProjectFrames() -> There are no layers!");
                }

            } finally {
                if (!inTransaction) {
                    db.endTransaction();
                }
                // The cursor is closed in finally, so it is released even if a file deletion
                // throws.
                frames.close();
            }

            // The db flush runs after the file loop's transaction block, so inside a caller's
            // transaction it joins that transaction.
            total = FramesTable.flushFrames(db, projectId);
        }

        return total;
    }

    /**
     * @param db - project database
     * @param projectId
     * @return a String with project layers state
     */
    public static String getLayersState(SQLiteDatabase db, long projectId) {

        String state = null;
        Cursor c = ProjectsDatabase.queryProject(db, "layersState", projectId);

        if (c.moveToFirst()) {
            state = c.getString(0);
        }

        c.close();

        return state;
    }

    /**
     * @param db - project Db object
     * @param projectId
     * @return a list with project layers or empty list if not found
     */
    public static List<Layer> getProjectLayers(SQLiteDatabase db, long projectId) {

        // Never null. The list is empty when the project row is missing.
        List<Layer> layers = new Vector<Layer>();
        Cursor c = ProjectsDatabase.queryProject(db, "layersState", projectId);

        if (c.moveToFirst()) {
            LayersManager layersManager = new LayersManager();
            // layersState can be null, as in a project created without a default layer. loadState
            // receives it unchanged.
            layersManager.loadState(c.getString(0));
            layers.addAll(layersManager.getLayers());
        }

        c.close();
        
        return layers;
    }

    /**
     * Insert a new project into db and perform other operations. If this one fail the
     * project files are removed and the transaction is not marked successful.
     * 
     * @param ctx - Project context
     * @param db - database object
     * @param project - project to insert
     * @param updateLayerState - create a default layer and a first frame
     * @return a valid project id or error code:<pre>
     * -221 external storage not accessible
     * -215 project insert failed
     * -219 project directory creation failed
     * -214 first frame insert failed
     * </pre>
     */
    private static long insertProject(
            Context ctx,
            SQLiteDatabase db, 
            ProjectInfo project,
            boolean updateLayerState) {

        // The transaction is opened, committed and closed here only when the caller has none open.
        // Inside a caller's transaction, commit or rollback stays with the caller, and a failure
        // here only removes the project files.
        final boolean inTransaction = db.inTransaction();
        final File dataDir = FileStorage.getDataDir(ctx);

        int errCode = 0;

        long projectId = 0;

        if (dataDir != null) {

            if (!inTransaction) {
                db.beginTransaction();
            }

            try {
                // Create default project layer
                if (updateLayerState) {
                    // Only createProject passes true. The new project then gets one active layer
                    // at position 0, named with the number 1, and a frame number 0.
                    // createProjectWithDb and cloneProject keep whatever layersState the
                    // ProjectInfo already holds.
                    String defaultLayerText = App.getAppContext().getString(R.string.popup_layers_item_layer);
                    LayersManager layersMan = new LayersManager();
                    layersMan.addLayer(
                            0, // Position
                            String.format(defaultLayerText, 1), // Name (start form 1)
                            true // isActive
                    );
                    // The default layer state is written into the caller's ProjectInfo before the
                    // insert, so the object is changed even if the insert fails.
                    project.layersState = layersMan.saveState();
                }

                // Update db
                projectId = ProjectsDatabase.insertProject(db, project);

                // A non-positive id from the insert means the row was not created. The directory
                // step is skipped and the result is -215.
                if (0 < projectId) {
                    // The directory is keyed by the new row id. Files already in it for that id
                    // are flushed, so a new project starts with an empty directory.
                    File projectDir = FileStorage.resolveProjectDir(dataDir, projectId);

                    // Create files directories for the new project
                    if (FileStorage.createDir(projectDir)) {
                        // Flush project files if any in the project dir. If the directory is new this
                        // will do nothing
                        FileUtils.cleanDirectory(projectDir, false);
                    } else {
                        errCode = -219;
                    }
                } else {
                    errCode = -215;
                }

                // Make sure db is updated properly
                if (updateLayerState && errCode == 0) {
                    // The first frame is requested only when the project row and its directory
                    // both exist. A non-positive frame id turns the whole insert into -214.
                    if (0 >= insertFrame(db, projectId, 0)) {
                        errCode = -214;
                    }
                }

                // The transaction is marked successful only when every step succeeded. Otherwise
                // endTransaction rolls back the project row and frame, as long as this method owns
                // the transaction.
                if (errCode == 0) {
                    if (!inTransaction) {
                        db.setTransactionSuccessful();
                    }

                } else if (0 < projectId) {
                    // Remove project files
                    File projectDir = FileStorage.resolveProjectDir(dataDir, projectId);
                    // The directory is removed only when a row id was obtained. With -215 there is
                    // no id-based directory to clean.
                    FileUtils.cleanDirectory(projectDir, true);
                }

            } finally {
                if (!inTransaction) {
                    db.endTransaction();
                }            
            }

        } else {
            errCode = -221;
            Log.e(TAG, "newProject() -> External storage not accessible!");
        }

        // Error codes are negative and valid ids are positive, so callers tell them apart with a
        // "0 < id" check.
        if (errCode != 0) {
            projectId = errCode;
        }
        
        return projectId;
    }
}
