/*
 * Maps a font index to a bundled asset path and returns the typeface made from it. Each typeface
 * is kept in a static SparseArray, so its asset is read at most once while loads succeed. The
 * method is synchronized, so concurrent callers share that one cache safely.
 */
package com.brivivia.video3d.maker.util;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.util.SparseArray;

/**
 * Loads the bundled fonts from assets/fonts by index and keeps each typeface once loaded.
 * Indices without a font give null.
 */
public final class FontLoader {
    private static final String TAG = "FontLoader";

    private static final String[] FONT_PATHS = new String[]{
            null, null, null, null, null,
            "fonts/helvetica.ttf",          // 5
            "fonts/mplus_1c_regular.ttf",   // 6
            null, null, null, null,
            "fonts/felt_tip_woman.ttf",     // 11
            "fonts/sans_serif.ttf",         // 12
            "fonts/serif.ttf",              // 13
            "fonts/monospace.ttf",          // 14
    };

    private static final SparseArray<Typeface> typefaces = new SparseArray<>();

    private FontLoader() {
    }

    public static synchronized Typeface getTypeface(Context context, int fontIndex) {
        // Negative, too-large and unassigned indices return null without touching the cache; for
        // example, index 7 returns null while index 5 loads the first listed asset.
        if (0 > fontIndex || FONT_PATHS.length <= fontIndex || null == FONT_PATHS[fontIndex]) {
            return null;
        }

        Typeface typeface = typefaces.get(fontIndex);
        if (null == typeface) {
            try {
                typeface = Typeface.createFromAsset(context.getAssets(), FONT_PATHS[fontIndex]);
                typefaces.put(fontIndex, typeface);
            } catch (RuntimeException e) {
                Log.e(TAG, "getTypeface() -> " + FONT_PATHS[fontIndex], e);
            }
        }
        return typeface;
    }
}
