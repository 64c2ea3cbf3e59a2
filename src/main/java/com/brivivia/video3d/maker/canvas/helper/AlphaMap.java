package com.brivivia.video3d.maker.canvas.helper;

import android.graphics.Bitmap;
import android.util.Log;

import com.brivivia.video3d.maker.canvas.history.HistoryBitmapCache;

/**
 * A reference-counted snapshot of a bitmap's pixels for history and undo, kept in the history
 * bitmap cache on disk. getBitmap() reads a new bitmap each time, which the caller recycles. The
 * stored pixels are removed when the last reference is released.
 */
public class AlphaMap {

    private final Entry entry;
    private boolean released;

    private AlphaMap(Entry entry) {
        this.entry = entry;
    }

    /** Stores a copy of the bitmap's pixels; the caller keeps or recycles the source. */
    public static AlphaMap fromBitmap(Bitmap bitmap) {
        HistoryBitmapCache cache = HistoryBitmapCache.getInstance();
        Entry entry = new Entry();
        entry.id = cache.nextId();
        entry.size = bitmap.getByteCount();
        int result = cache.addBitmap(entry.id, bitmap);
        if (result != 0) {
            Log.e("AlphaMap", "fromBitmap() -> cache refused the bitmap, error=" + result);
        }
        return new AlphaMap(entry);
    }

    /** A new bitmap of the snapshot, or null when it can't be read. */
    public Bitmap getBitmap() {
        return HistoryBitmapCache.getInstance().getBitmap(entry.id);
    }

    /** Another reference to the same snapshot. */
    public AlphaMap copy() {
        synchronized (entry) {
            entry.references++;
        }
        return new AlphaMap(entry);
    }

    /** Bytes of the snapshot's pixels. */
    public int getSize() {
        return entry.size;
    }

    /** Drops this reference; a second call on the same reference does nothing. */
    public void release() {
        if (released) {
            return;
        }
        released = true;
        synchronized (entry) {
            if (--entry.references == 0) {
                HistoryBitmapCache.getInstance().removeBitmap(entry.id);
            }
        }
    }

    private static final class Entry {
        int id;
        int size;
        int references = 1;
    }
}
