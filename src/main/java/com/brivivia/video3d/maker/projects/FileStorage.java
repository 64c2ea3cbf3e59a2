package com.brivivia.video3d.maker.projects;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Where the app keeps its files on external storage. Every method taking a Context returns null
 * when external storage is not mounted.
 * <pre>
 * files/projects/&lt;projectId&gt;/background.png                       project background
 * files/projects/&lt;projectId&gt;/layer_&lt;layerId&gt;/frame_&lt;frameId&gt;.png   one layer of one frame
 * files/temp, files/output, files/clipboard, files/history          scratch folders
 * </pre>
 * The names inside a project folder are the ones FramesManager reads and writes.
 */
public class FileStorage {

    private static final String PROJECTS_DIR = "projects";
    private static final String TEMP_DIR = "temp";
    private static final String OUTPUT_DIR = "output";
    private static final String CLIPBOARD_DIR = "clipboard";
    private static final String HISTORY_DIR = "history";
    private static final String BACKGROUND_FILE = "background.png";

    private static File getRootDir(Context ctx) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return null;
        }
        // null while the storage is not available
        return ctx.getExternalFilesDir(null);
    }

    private static File getRootSubDir(Context ctx, String name) {
        File root = getRootDir(ctx);
        if (root == null) {
            return null;
        }
        File dir = new File(root, name);
        createDir(dir);
        return dir;
    }

    /**
     * @return the folder holding all project folders
     */
    public static File getDataDir(Context ctx) {
        return getRootSubDir(ctx, PROJECTS_DIR);
    }

    public static File getProjectDir(Context ctx, long projectId) {
        File dataDir = getDataDir(ctx);
        return dataDir == null ? null : resolveProjectDir(dataDir, projectId);
    }

    public static File resolveProjectDir(File dataDir, long projectId) {
        return new File(dataDir, Long.toString(projectId));
    }

    public static boolean createDir(File dir) {
        return dir.mkdirs() || dir.isDirectory();
    }

    public static File getLayerDir(File dataDir, long projectId, int layerId) {
        return new File(resolveProjectDir(dataDir, projectId), "layer_" + layerId);
    }

    /**
     * @return path of a frame layer image relative to the project folder
     */
    public static String getLayerFileName(int layerId, long frameId) {
        return "layer_" + layerId + "/frame_" + frameId + ".png";
    }

    public static File getFrameLayerFile(File dataDir, long projectId, int layerId, long frameId) {
        return new File(resolveProjectDir(dataDir, projectId), getLayerFileName(layerId, frameId));
    }

    /**
     * @return file name of the project background relative to the project folder
     */
    public static String getBaseFrameName() {
        return BACKGROUND_FILE;
    }

    public static File getBackgroundImageFile(File dataDir, long projectId) {
        return new File(resolveProjectDir(dataDir, projectId), BACKGROUND_FILE);
    }

    public static File getProjectBackgroundFile(Context ctx, long projectId) {
        File dataDir = getDataDir(ctx);
        return dataDir == null ? null : getBackgroundImageFile(dataDir, projectId);
    }

    public static File getTempDir(Context ctx) {
        return getRootSubDir(ctx, TEMP_DIR);
    }

    public static File getOutputDir(Context ctx) {
        return getRootSubDir(ctx, OUTPUT_DIR);
    }

    /** Clipboard scratch folder. */
    public static File getClipboardDir(Context ctx) {
        return getRootSubDir(ctx, CLIPBOARD_DIR);
    }

    /** Undo-history bitmap cache folder. */
    public static File getHistoryDir(Context ctx) {
        return getRootSubDir(ctx, HISTORY_DIR);
    }

    /**
     * Write the bitmap as PNG.
     *
     * @return 0 on success, -206 if the file can't be created, -45 if writing failed
     */
    public static int saveBitmap(File file, Bitmap bitmap) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out) ? 0 : -45;
        } catch (IOException e) {
            return -206;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // nothing to do
                }
            }
        }
    }
}
