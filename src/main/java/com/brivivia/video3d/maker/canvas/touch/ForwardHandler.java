package com.brivivia.video3d.maker.canvas.touch;

import com.brivivia.video3d.maker.canvas.Workspace;

/**
 * Hands every event to the attached brush, so brush must be set first.
 */
public class ForwardHandler extends TouchHandler {

    public ForwardHandler(Workspace canvas) {
        super(canvas);
    }

    @Override
    public boolean handle(MotionInfo motionInfo) {
        // Adds 0.4 to pressure in place. Each pass over the same MotionInfo adds again.
        if (motionInfo.hasPressure && 1 == motionInfo.pointerType) {
            motionInfo.pressure += 0.4f;
        }
        return brush.onTouchEvent(motionInfo);
    }

}
