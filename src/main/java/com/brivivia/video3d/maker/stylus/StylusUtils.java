package com.brivivia.video3d.maker.stylus;

import android.content.Context;
import android.view.MotionEvent;

/**
 * Pen devices whose side button sends its own action codes (211 down, 212 up, 213 move, 214
 * cancel) instead of the standard ones.
 */
public final class StylusUtils {

    private StylusUtils() {
    }

    /** True on a device with such a pen. */
    public static boolean isStylusMode(Context context) {
        return context.getPackageManager().hasSystemFeature("com.sec.feature.spen_usp");
    }

    /** Maps a pen button action to the standard action; other actions are returned as they are. */
    public static int mapAction(int action) {
        switch (action) {
            case 211:
                return MotionEvent.ACTION_DOWN;
            case 212:
                return MotionEvent.ACTION_UP;
            case 213:
                return MotionEvent.ACTION_MOVE;
            case 214:
                return MotionEvent.ACTION_CANCEL;
            default:
                return action;
        }
    }
}
