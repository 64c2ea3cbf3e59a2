// Stands in for the outside library com.vblast.smasher (not available): a small working replacement.
package com.vblast.smasher;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ImageTools {

    /**
     * Copy an image file; the destination's folder is created when missing.
     *
     * @return false if the copy failed
     */
    public static boolean copyImage(String srcPath, String dstPath) {
        File dst = new File(dstPath);
        File parent = dst.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            return false;
        }
        byte[] buffer = new byte[16384];
        try (InputStream in = new FileInputStream(srcPath); OutputStream out = new FileOutputStream(dst)) {
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            return true;
        } catch (IOException e) {
            dst.delete();
            return false;
        }
    }
}
