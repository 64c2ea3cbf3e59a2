// Stands in for the outside library com.vblast.fclib (not available): a small working replacement.
package com.vblast.fclib;

import android.content.Context;

/**
 * Library set-up. The replacement is plain Java with no native core, so there is nothing to load.
 */
public class Config {

    public static void init(Context context) {
    }
}
