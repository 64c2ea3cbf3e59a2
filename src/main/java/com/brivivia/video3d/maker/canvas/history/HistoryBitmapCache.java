/*
 * Holds history bitmaps in a single shared cache placed in the history storage directory. Callers
 * take ids from nextId and pass them to addBitmap, getBitmap and removeBitmap. If the constructor
 * finds no directory, the cache stays null: adds return -8, gets return null, and removes and
 * release do nothing.
 */
package com.brivivia.video3d.maker.canvas.history;

import android.graphics.Bitmap;
import android.util.Log;

import com.brivivia.video3d.maker.App;
import com.brivivia.video3d.maker.projects.FileStorage;
import com.vblast.smasher.BitmapCache;

import java.io.File;

public class HistoryBitmapCache {
    private final BitmapCache cache;
    private int idCounter;
    
    /**
     * Created when the class is first used, so the storage directory is looked up once at that
     * point.
     */
    private static HistoryBitmapCache instance = new HistoryBitmapCache();
    
    
    public static HistoryBitmapCache getInstance() {
        return instance;
    }
    
    
    private HistoryBitmapCache() {
        idCounter = 0;
        File dir = FileStorage.getHistoryDir(App.getAppContext());
        if (dir != null) {
            cache = new BitmapCache(dir.getAbsolutePath());
        }
        else {
            cache = null;
            Log.e(HistoryBitmapCache.class.getSimpleName(),
                    "HistoryBitmapCache() -> External storage not available!");
        }
    }
    
    
    public void release() {
        if (cache != null) {
            cache.release();
        }
    }
    
    
    /**
     * Pre-increment from 0, so the first id is 1.
     */
    public int nextId() {
        return ++idCounter;
    }
    
    
    public int addBitmap(final int id, final Bitmap bitmap) {
        return cache == null ? -8 : cache.add(id, bitmap);
    }
    
    
    public Bitmap getBitmap(final int id) {
        return cache == null ? null : cache.get(id);
    }
    
    
    public void removeBitmap(final int id) {
        if (cache != null) {
            cache.remove(id);
        }
    }
}
