/*
 * Reads a zipped project from the assets into memory and parses project.json into a ProjectInfo.
 * In one database transaction it then creates the project row, writes the background and each
 * frame's layer images into the project folder, and adds one frame row per frame number. The layer
 * ids come from layersState loaded into a LayersManager, so archive images only count for layers
 * named there. A failure after the project row exists leaves the transaction uncommitted and
 * cleans the project folder.
 */
package com.brivivia.video3d.maker.projects;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.brivivia.video3d.maker.App;
import com.brivivia.video3d.maker.projects.db.FramesTable;
import com.brivivia.video3d.maker.projects.db.model.ProjectInfo;
import com.brivivia.video3d.maker.util.FileUtils;
import com.vblast.fclib.layers.LayersManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Imports a project archive (.fc) from the app assets. The archive is a zip holding:
 * <pre>
 * project.json                          name, fps, canvasWidth, canvasHeight, backgroundType,
 *                                       backgroundData, layersState, frameCount
 * background.png                        project background
 * frames/&lt;frameNumber&gt;/layer_&lt;layerId&gt;.png  one image per frame layer (absent = empty)
 * </pre>
 */
public class ProjectImporter {

    private static final String TAG = "ProjectImporter";

    /**
     * @param ctx
     * @param assetPath - archive path in the assets
     * @return 0 on success or a negative error code: <pre>
     * -202 db not open
     * -221 external storage not accessible
     * -206 archive not readable
     * -207 archive content invalid
     * -45 write failed
     * </pre> or one of {@link ProjectsManager#createProjectWithDb} codes
     */
    public int importProject(Context ctx, String assetPath) {
        // Both checks come before the archive is read, so nothing is unpacked when it could not be
        // stored.
        SQLiteDatabase db = App.getDatabase();
        if (db == null || !db.isOpen()) {
            return -202;
        }
        File dataDir = FileStorage.getDataDir(ctx);
        if (dataDir == null) {
            return -221;
        }

        Map<String, byte[]> entries;
        try {
            // The whole archive is held in memory, keyed by entry name. readArchive closes the
            // asset stream.
            entries = readArchive(ctx.getAssets().open(assetPath));
        } catch (IOException e) {
            Log.e(TAG, "importProject() -> Unable to read " + assetPath, e);
            return -206;
        }

        ProjectInfo project = new ProjectInfo();
        int frameCount;
        byte[] projectJson = entries.get("project.json");
        if (projectJson == null) {
            return -207;
        }
        try {
            // A missing required key makes getString/getInt throw JSONException, and a non-UTF-8
            // charset throws UnsupportedEncodingException, an IOException. Both end as -207. The
            // background keys fall back to null.
            JSONObject json = new JSONObject(new String(projectJson, "UTF-8"));
            project.name = json.getString("name");
            project.fps = json.getInt("fps");
            project.canvasWidth = json.getInt("canvasWidth");
            project.canvasHeight = json.getInt("canvasHeight");
            project.bgType = json.optString("backgroundType", null);
            project.bgValue = json.optString("backgroundData", null);
            project.layersState = json.getString("layersState");
            frameCount = json.getInt("frameCount");
        } catch (JSONException | IOException e) {
            Log.e(TAG, "importProject() -> Invalid project.json", e);
            return -207;
        }

        LayersManager layers = new LayersManager();
        layers.loadState(project.layersState);

        long projectId = 0;
        int result = 0;
        db.beginTransaction();
        try {
            // A non-positive result from createProjectWithDb is returned as is. The finally block
            // still ends the transaction without success and, since projectId <= 0, cleans no
            // folder.
            projectId = ProjectsManager.createProjectWithDb(ctx, db, project);
            if (projectId <= 0) {
                return (int) projectId;
            }

            // An archive without a background is accepted.
            byte[] background = entries.get(FileStorage.getBaseFrameName());
            if (background != null && !write(FileStorage.getBackgroundImageFile(dataDir, projectId), background)) {
                result = -45;
            }

            // Example: frameCount 2 and layer ids 1 and 4 look up frames/0/layer_1.png,
            // frames/0/layer_4.png, frames/1/layer_1.png and frames/1/layer_4.png in that order.
            for (int frame = 0; frame < frameCount && result == 0; frame++) {
                // The archive index becomes the frame number, so the timeline is 0..frameCount-1.
                long frameId = FramesTable.addFrame(db, projectId, frame);
                if (frameId <= 0) {
                    result = -214;
                    break;
                }
                for (int i = 0; i < layers.getLayersCount(); i++) {
                    int layerId = layers.getLayerId(i);
                    byte[] image = entries.get("frames/" + frame + "/layer_" + layerId + ".png");
                    if (image != null && !write(FileStorage.getFrameLayerFile(dataDir, projectId, layerId, frameId), image)) {
                        result = -45;
                        // The break leaves only the layer loop. The outer condition result == 0
                        // then ends the frame loop.
                        break;
                    }
                }
            }

            if (result == 0) {
                // Only a full import is committed. Any other path ends the transaction as a
                // rollback.
                db.setTransactionSuccessful();
            }
        } finally {
            db.endTransaction();
            // Files already written for the rolled-back project are cleaned from its folder.
            if (result != 0 && 0 < projectId) {
                FileUtils.cleanDirectory(FileStorage.resolveProjectDir(dataDir, projectId), true);
            }
        }
        return result;
    }

    /**
     * Directory entries are skipped, and a repeated name keeps its last data.
     */
    private static Map<String, byte[]> readArchive(InputStream in) throws IOException {
        Map<String, byte[]> entries = new HashMap<>();
        byte[] buffer = new byte[16384];
        try (ZipInputStream zip = new ZipInputStream(in)) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                if (entry.isDirectory()) {
                    continue;
                }
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                int read;
                // read returns -1 at the end of the current entry, so each entry is copied whole
                // before the next one is opened.
                while ((read = zip.read(buffer)) > 0) {
                    data.write(buffer, 0, read);
                }
                entries.put(entry.getName(), data.toByteArray());
            }
        }
        return entries;
    }

    private static boolean write(File file, byte[] data) {
        File parent = file.getParentFile();
        // isDirectory is checked first because mkdirs returns false for a folder that already
        // exists, such as layer_4 for a frame after the first.
        if (!parent.isDirectory() && !parent.mkdirs()) {
            return false;
        }
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(data);
            return true;
        } catch (IOException e) {
            // Failures are reported as false rather than thrown, so the caller can turn them into
            // -45.
            return false;
        }
    }
}
