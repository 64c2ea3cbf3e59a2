package com.brivivia.video3d.maker.canvas.helper;

import android.graphics.Bitmap;

/**
 * A reference-counted holder of a live bitmap. The bitmap is recycled when the last reference is
 * released; getBitmap() gives the held bitmap itself.
 */
public class BitmapHelper {

    private final Bitmap bitmap;
    private int references = 1;

    private BitmapHelper(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** Takes the bitmap over with one reference. */
    public static BitmapHelper obtain(Bitmap bitmap) {
        return new BitmapHelper(bitmap);
    }

    public synchronized BitmapHelper retain() {
        references++;
        return this;
    }

    public synchronized void release() {
        if (references > 0 && --references == 0) {
            bitmap.recycle();
        }
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /** A new holder of a copy of the bitmap. */
    public BitmapHelper copy() {
        return obtain(bitmap.copy(bitmap.getConfig(), true));
    }
}
