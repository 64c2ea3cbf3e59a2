/*
 * Carries one touch sample's speed, pressure and pointer type alongside its MotionEvent.
 */
package com.brivivia.video3d.maker.canvas.touch;

import android.view.MotionEvent;

/**
 * Holds information about a motion event.
 * */
public final class MotionInfo {

    public float speed;
    public float pressure;
    public int pointerType;
    public boolean hasPressure;
    public MotionEvent event;

    /**
     * Masking strips the pointer index bits, leaving only the action.
     */
    public int getAction () {
        return event.getActionMasked();
    }
}
