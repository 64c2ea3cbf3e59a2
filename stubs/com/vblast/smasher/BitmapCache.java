/*
 * Stands in for the outside library com.vblast.smasher (not available): a small disk store of
 * bitmaps with only the members the app calls.
 */
package com.vblast.smasher;

import android.graphics.Bitmap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Keeps bitmaps as files named by id in one directory: width, height, then the raw ARGB_8888
 * pixels, so a bitmap comes back exactly as it was stored.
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
        Bitmap argb = bitmap.getConfig() == Bitmap.Config.ARGB_8888 ? bitmap : bitmap.copy(Bitmap.Config.ARGB_8888, false);
        ByteBuffer pixels = ByteBuffer.allocate(argb.getByteCount());
        argb.copyPixelsToBuffer(pixels);
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file(id)))) {
            out.writeInt(argb.getWidth());
            out.writeInt(argb.getHeight());
            out.write(pixels.array());
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    /** A new mutable bitmap of the stored one, or null when there is none. */
    public Bitmap get(int id) {
        try (DataInputStream in = new DataInputStream(new FileInputStream(file(id)))) {
            Bitmap bitmap = Bitmap.createBitmap(in.readInt(), in.readInt(), Bitmap.Config.ARGB_8888);
            byte[] pixels = new byte[bitmap.getByteCount()];
            in.readFully(pixels);
            bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(pixels));
            return bitmap;
        } catch (IOException e) {
            return null;
        }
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
