/*
 * A tool that draws nothing and takes no touches: onTouch returns false for every event.
 */
package com.brivivia.video3d.maker.canvas.shape;

import android.graphics.Canvas;
import android.graphics.Rect;

import com.brivivia.video3d.maker.canvas.Workspace;
import com.brivivia.video3d.maker.canvas.touch.MotionInfo;

public class IdleTool extends Tool {
    public IdleTool(Workspace view, Callback callback) {
        super(view, callback);
    }

    /**
     * Declared here rather than overridden from Tool.
     */
    public boolean onTouch(MotionInfo info) {
        return false;
    }

    @Override
    public void draw(Canvas c, Rect dirtyRect) {
    }
}
