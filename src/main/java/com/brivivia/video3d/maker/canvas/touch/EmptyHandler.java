/*
 * Touch handler that ignores every event and always returns false.
 */
package com.brivivia.video3d.maker.canvas.touch;

import com.brivivia.video3d.maker.canvas.Workspace;

public class EmptyHandler extends TouchHandler {

    public EmptyHandler(Workspace canvas) {
        super(canvas);
    }

    @Override
    public boolean handle(MotionInfo motionInfo) {
        return false;
    }

}
