// Stands in for the outside library com.vblast.fclib (not available): a small working replacement.
package com.vblast.fclib.io;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads and writes the images of a project: one image file per frame layer under the project
 * path ("layer_&lt;layerId&gt;/frame_&lt;frameId&gt;.png") and the project background
 * ("background.png"), and composites them with their opacities.
 */
public class FramesManager {

    public static final String BACKGROUND_FILE = "background.png";

    private String projectPath;
    private Bitmap.CompressFormat fileFormat = Bitmap.CompressFormat.PNG;
    private int cacheImageCount;
    private Bitmap mainBackground;
    private final LinkedHashMap<String, Bitmap> cache = new LinkedHashMap<String, Bitmap>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
            return size() > cacheImageCount;
        }
    };

    public void setProjectPath(String path) {
        projectPath = path;
        clearCachedImages();
        clearCachedMainBackground();
    }

    /**
     * @param format - 0 PNG, 1 JPEG
     */
    public void setImageFileFormat(int format) {
        fileFormat = format == 1 ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG;
    }

    /**
     * @param count - how many decoded images loadImages may keep
     */
    public synchronized void setCacheImageCount(int count) {
        cacheImageCount = Math.max(0, count);
        cache.clear();
    }

    public synchronized void clearCachedImages() {
        cache.clear();
    }

    public synchronized void clearCachedMainBackground() {
        mainBackground = null;
    }

    private File layerFile(long frameId, int layerId) {
        return new File(projectPath, "layer_" + layerId + "/frame_" + frameId + ".png");
    }

    /**
     * Draw the project background scaled into the bitmap.
     */
    public boolean loadMainBackground(Bitmap dst) {
        Bitmap bg;
        synchronized (this) {
            if (mainBackground == null) {
                mainBackground = decode(new File(projectPath, BACKGROUND_FILE).getAbsolutePath());
            }
            bg = mainBackground;
        }
        dst.eraseColor(Color.TRANSPARENT);
        if (bg == null) {
            return false;
        }
        drawScaled(new Canvas(dst), bg, 1.0f);
        return true;
    }

    /**
     * Write one layer image of a frame.
     */
    public boolean saveFrameLayer(long frameId, int layerId, Bitmap bitmap) {
        File file = layerFile(frameId, layerId);
        synchronized (this) {
            cache.remove(file.getAbsolutePath());
        }
        return writeImage(file, bitmap, fileFormat);
    }

    /**
     * Load one layer image of a frame into the bitmap.
     *
     * @return false if the frame has no image for that layer
     */
    public boolean loadFrameLayer(long frameId, int layerId, Bitmap dst) {
        Bitmap src = decode(layerFile(frameId, layerId).getAbsolutePath());
        dst.eraseColor(Color.TRANSPARENT);
        if (src == null) {
            return false;
        }
        drawScaled(new Canvas(dst), src, 1.0f);
        src.recycle();
        return true;
    }

    /**
     * Copy one layer image of a frame to another frame of the project. A missing source image is
     * an empty layer: the target is left empty too.
     */
    public boolean cloneFrameLayer(long srcFrameId, int srcLayerId, long dstFrameId, int dstLayerId) {
        File src = layerFile(srcFrameId, srcLayerId);
        File dst = layerFile(dstFrameId, dstLayerId);
        synchronized (this) {
            cache.remove(dst.getAbsolutePath());
        }
        if (!src.exists()) {
            return !dst.exists() || dst.delete();
        }
        Bitmap bitmap = decode(src.getAbsolutePath());
        if (bitmap == null) {
            return false;
        }
        boolean saved = writeImage(dst, bitmap, fileFormat);
        bitmap.recycle();
        return saved;
    }

    /**
     * Composite the images in order (first at the bottom) into dst. A layer id of -1 is the project
     * background; a frame layer without an image is empty.
     *
     * @param useCache - keep the decoded images for the next call
     */
    public boolean loadImages(ImageInfo[] infos, Bitmap dst, boolean useCache) {
        dst.eraseColor(Color.TRANSPARENT);
        Canvas canvas = new Canvas(dst);
        for (ImageInfo info : infos) {
            if (info.layerId == -1) {
                Bitmap bg;
                synchronized (this) {
                    if (mainBackground == null) {
                        mainBackground = decode(new File(projectPath, BACKGROUND_FILE).getAbsolutePath());
                    }
                    bg = mainBackground;
                }
                if (bg != null) {
                    drawScaled(canvas, bg, info.opacity);
                }
                continue;
            }
            String path = layerFile(info.frameId, info.layerId).getAbsolutePath();
            Bitmap image;
            synchronized (this) {
                image = cache.get(path);
            }
            if (image == null) {
                image = decode(path);
                if (image != null && useCache) {
                    synchronized (this) {
                        cache.put(path, image);
                    }
                }
            }
            if (image != null) {
                drawScaled(canvas, image, info.opacity);
            }
        }
        return true;
    }

    /**
     * Composite image files in order (first at the bottom) into out; missing files are skipped.
     *
     * @param opacities - one per file, or null for all opaque
     */
    public static boolean loadFrame(String[] filePaths, float[] opacities, Bitmap out) {
        if (out == null || out.isRecycled()) {
            return false;
        }
        out.eraseColor(Color.TRANSPARENT);
        Canvas canvas = new Canvas(out);
        for (int i = 0; i < filePaths.length; i++) {
            if (filePaths[i] == null || !new File(filePaths[i]).exists()) {
                continue;
            }
            Bitmap image = decode(filePaths[i]);
            if (image == null) {
                return false;
            }
            drawScaled(canvas, image, opacities == null ? 1.0f : opacities[i]);
            image.recycle();
        }
        return true;
    }

    /**
     * @return the decoded image or null if the file is missing or not an image
     */
    private static Bitmap decode(String path) {
        try (InputStream in = new FileInputStream(path)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        }
    }

    private static void drawScaled(Canvas canvas, Bitmap image, float opacity) {
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setAlpha(Math.round(Math.max(0f, Math.min(1f, opacity)) * 255));
        canvas.drawBitmap(image, null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), paint);
    }

    private static boolean writeImage(File file, Bitmap bitmap, Bitmap.CompressFormat format) {
        File parent = file.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            return false;
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            return bitmap.compress(format, 100, out);
        } catch (IOException e) {
            return false;
        }
    }
}
