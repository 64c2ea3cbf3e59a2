package com.brivivia.video3d.maker.util;

import java.io.File;

public class FileUtils {

    /**
     * Delete the directory's contents recursively.
     *
     * @param dir
     * @param deleteDir - also delete the directory itself
     * @return true if everything was deleted
     */
    public static boolean cleanDirectory(File dir, boolean deleteDir) {
        boolean success = true;
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    success &= cleanDirectory(file, true);
                } else {
                    success &= file.delete();
                }
            }
        }
        if (deleteDir && dir.exists()) {
            success &= dir.delete();
        }
        return success;
    }
}
