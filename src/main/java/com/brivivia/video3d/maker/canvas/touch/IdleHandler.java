/*
 * Touch handler that does nothing with events and always returns false, so none count as handled.
 */
package com.brivivia.video3d.maker.canvas.touch;

import com.brivivia.video3d.maker.canvas.Workspace;

public class IdleHandler extends TouchHandler {

    public IdleHandler(Workspace canvas) {
        super(canvas);
    }

    @Override
    public boolean handle(MotionInfo motionInfo) {
        return false;
    }
}
