/*
 * Stands in for the outside library com.vblast.smasher (not available): a small disk store of
 * bitmaps with only the members the app calls.
 */
package com.vblast.smasher;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Keeps bitmaps as PNG files named by id in one directory.
 */
public class BitmapCache {

    private final File dir;

    public BitmapCache(String dir) {
        this.dir = new File(dir);
    }

    /** Stores the bitmap under the id. Returns 0, or -1 when it could not be written. */
    public int add(int id, Bitmap bitmap) {
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return -1;
        }
        try (FileOutputStream out = new FileOutputStream(file(id))) {
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out) ? 0 : -1;
        } catch (IOException e) {
            return -1;
        }
    }

    /** A new mutable bitmap of the stored one, or null when there is none. */
    public Bitmap get(int id) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inMutable = true;
        return BitmapFactory.decodeFile(file(id).getPath(), options);
    }

    public void remove(int id) {
        file(id).delete();
    }

    /** Deletes every stored bitmap. */
    public void release() {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.getName().endsWith(".bmc")) {
                    f.delete();
                }
            }
        }
    }

    private File file(int id) {
        return new File(dir, id + ".bmc");
    }
}
