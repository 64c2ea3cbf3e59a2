/*
 * Backs up and restores a database by copying its file byte for byte, between the app's database
 * path and a "backup" folder in the app's external files area. Both directions use one copy
 * routine and the same file name.
 */
package com.brivivia.video3d.maker.storage.database;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a database file to the app's "backup" folder on external storage, and back.
 */
public class DatabaseBackup {

    public static void backup(Context context, String dbName) throws IOException {
        copy(context.getDatabasePath(dbName), new File(getBackupDir(context), dbName));
    }

    public static void restore(Context context, String dbName) throws IOException {
        copy(new File(getBackupDir(context), dbName), context.getDatabasePath(dbName));
    }

    private static File getBackupDir(Context context) throws IOException {
        File dir = context.getExternalFilesDir("backup");
        // getExternalFilesDir returns null when external storage isn't available; making that an
        // IOException gives callers one exception type to handle.
        if (dir == null) {
            throw new IOException("External storage is not available");
        }
        return dir;
    }

    private static void copy(File from, File to) throws IOException {
        // The source is opened before the target, so a missing source throws before the target
        // file is created or truncated.
        InputStream in = new FileInputStream(from);
        try {
            OutputStream out = new FileOutputStream(to);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
