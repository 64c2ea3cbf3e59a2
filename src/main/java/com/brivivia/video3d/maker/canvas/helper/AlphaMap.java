package com.brivivia.video3d.maker.canvas.helper;

import android.graphics.Bitmap;
import android.util.Log;

/**
 * A reference-counted snapshot of a bitmap's pixels, kept for history and undo. getBitmap()
 * gives a new bitmap each time, which the caller recycles. The snapshot is freed when the last
 * reference is released.
 */
public class AlphaMap {

    private final Pixels pixels;
    private boolean released;

    private AlphaMap(Pixels pixels) {
        this.pixels = pixels;
    }

    /** Copies the bitmap's pixels; the caller keeps or recycles the source. */
    public static AlphaMap fromBitmap(Bitmap bitmap) {
        Pixels pixels = new Pixels();
        pixels.bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false);
        return new AlphaMap(pixels);
    }

    public static AlphaMap create(Bitmap bitmap) {
        return fromBitmap(bitmap);
    }

    /** A new bitmap of the snapshot, or null when memory runs out. */
    public Bitmap getBitmap() {
        Bitmap bitmap = pixels.bitmap;
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }
        try {
            return bitmap.copy(Bitmap.Config.ARGB_8888, true);
        } catch (OutOfMemoryError e) {
            Log.e("AlphaMap", "getBitmap() -> out of memory", e);
            return null;
        }
    }

    /** Another reference to the same snapshot. */
    public AlphaMap copy() {
        synchronized (pixels) {
            pixels.references++;
        }
        return new AlphaMap(pixels);
    }

    /** Bytes held by the snapshot. */
    public int getSize() {
        Bitmap bitmap = pixels.bitmap;
        return bitmap == null || bitmap.isRecycled() ? 0 : bitmap.getByteCount();
    }

    /** Drops this reference; a second call on the same reference does nothing. */
    public void release() {
        if (released) {
            return;
        }
        released = true;
        synchronized (pixels) {
            if (--pixels.references == 0 && pixels.bitmap != null) {
                pixels.bitmap.recycle();
            }
        }
    }

    public void recycle() {
        release();
    }

    private static final class Pixels {
        Bitmap bitmap;
        int references = 1;
    }
}
