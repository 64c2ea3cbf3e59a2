package com.brivivia.video3d.maker.projects;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

/**
 * Preset images bundled in the assets, e.g. the preset backgrounds in assets/bg_presets.
 */
public final class PresetStorage {
    private static final String TAG = "PresetStorage";

    private PresetStorage() {
    }

    /**
     * @return the decoded image, or null when it is missing or cannot be decoded
     */
    public static Bitmap loadBitmap(Context context, String folder, String name, BitmapFactory.Options options) {
        try {
            final InputStream in = context.getAssets().open(folder + "/" + name);
            try {
                return BitmapFactory.decodeStream(in, null, options);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "loadBitmap() -> " + folder + "/" + name, e);
            return null;
        }
    }
}
