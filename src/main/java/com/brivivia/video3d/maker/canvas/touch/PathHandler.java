/*
 * Builds a Path from pointer 0: a press restarts it at the touch, a release sets its last point
 * and a cancel clears a workspace layer. Moves and other actions are ignored, and handle always
 * returns false.
 */
package com.brivivia.video3d.maker.canvas.touch;

import android.graphics.Path;
import android.graphics.PointF;
import android.view.MotionEvent;

import com.brivivia.video3d.maker.canvas.Workspace;

public class PathHandler extends TouchHandler {

    private final PointF lastPoint = new PointF();
    private final Path path = new Path();

    public PathHandler(Workspace canvas) {
        super(canvas);
    }

    @Override
    public boolean handle(MotionInfo motionInfo) {
        float x = motionInfo.event.getX(0);
        float y = motionInfo.event.getY(0);
        Workspace canvas = this.canvas;
        switch (motionInfo.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastPoint.set(x, y);
                path.reset();
                path.moveTo(lastPoint.x, lastPoint.y);
                break;
            case MotionEvent.ACTION_CANCEL:
                // Cancel clears layer 3 and leaves the path unchanged.
                canvas.setLayerBitmap(3, null, true);
                break;
            case MotionEvent.ACTION_UP:
                // Replaces the path's last point; when only the press point exists, this moves
                // that point.
                path.setLastPoint(x, y);


        }
        return false;
    }

}
