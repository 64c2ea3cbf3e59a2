/*
 * Traces a closed lasso path under the workspace lock, and on finger lift copies the pixels of
 * frameBitmap inside that path into a new bitmap. Each event clears the draw canvas, and while the
 * finger is down or moving the dashed path is drawn again. The callback runs after the lock is
 * released and receives the bitmap, the path and the cut's canvas rectangle, and it runs only when
 * the cut found pixels.
 */
package com.brivivia.video3d.maker.canvas.tool;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.view.MotionEvent;

import com.brivivia.video3d.maker.canvas.Workspace;
import com.brivivia.video3d.maker.canvas.touch.MotionInfo;

/**
 * The lasso: the finger draws a path on the canvas (shown on layer 3); when it lifts, the pixels of
 * the active layer inside the closed path are copied out and handed to the callback with the path
 * and their canvas bounds. The transform tool then clears the path on the layer under the moved
 * copy.
 */
public class BitmapTool extends Tool {

    public interface BitmapCallback {
        void onBitmap(Bitmap source, Path path, RectF position);
    }

    private final Paint pathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Path path = new Path();
    private BitmapCallback callback;

    public BitmapTool(Context context, Workspace canvasHolder, ToolHost host) {
        super(context, canvasHolder, host, 7, "Lasso");
        pathPaint.setStyle(Paint.Style.STROKE);
        pathPaint.setStrokeWidth(2f);
        pathPaint.setColor(0xff000000);
        // The outline is dashed 8 on and 6 off, 2 pixels wide.
        pathPaint.setPathEffect(new DashPathEffect(new float[] { 8f, 6f }, 0f));
    }

    public void setCallback(BitmapCallback callback) {
        this.callback = callback;
    }

    @Override
    public boolean onCanvasInputEvent(MotionInfo motion) {
        final Workspace workspace = canvasHolder;
        final float x = motion.event.getX(0);
        final float y = motion.event.getY(0);
        try {
            workspace.lock();
        } catch (InterruptedException e) {
            Log.w("BitmapTool", "onInputEvent() -> acquire lock failed");
            // An interrupted wait drops this event, and returning false reports it as not handled.
            return false;
        }
        Bitmap source = null;
        RectF position = new RectF();
        try {
            switch (motion.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Each gesture gets a new Path, so a path already handed to the callback is
                    // not reset by the next stroke.
                    path = new Path();
                    path.moveTo(x, y);
                    break;
                case MotionEvent.ACTION_MOVE:
                    path.lineTo(x, y);
                    break;
                case MotionEvent.ACTION_UP:
                    path.lineTo(x, y);
                    path.close();
                    source = cut(position);
                    break;
            }
            Canvas overlay = workspace.getDrawCanvas();
            // Clearing first means the outline disappears on lift and on any action other than
            // down and move.
            overlay.drawColor(0, PorterDuff.Mode.CLEAR);
            if (motion.getAction() == MotionEvent.ACTION_DOWN || motion.getAction() == MotionEvent.ACTION_MOVE) {
                overlay.drawPath(path, pathPaint);
            }
            workspace.invalidate(null);
        } finally {
            workspace.unlock();
        }
        // Called after unlock, so the callback never runs while this tool holds the workspace
        // lock.
        if (source != null && callback != null) {
            callback.onBitmap(source, path, position);
        }
        return true;
    }

    /** Copies the layer's pixels inside the path; null when the path encloses no pixel. */
    private Bitmap cut(RectF position) {
        // The path bounds are rounded outward and then clipped to the controller bounds; e.g. 10.4
        // to 50.2 becomes 10 to 51 before clipping. A path wholly off the canvas, or one with no
        // area, leaves an empty rect and gives null.
        path.computeBounds(position, true);
        Rect bounds = new Rect();
        position.roundOut(bounds);
        if (!bounds.intersect(canvasHolder.getController().bounds) || bounds.isEmpty()) {
            return null;
        }
        position.set(bounds);
        Bitmap source = Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(source);
        // Shifting by the cut's top-left puts canvas point (left, top) at the bitmap origin, so
        // the clip path and frameBitmap line up in canvas coordinates.
        canvas.translate(-bounds.left, -bounds.top);
        canvas.clipPath(path);
        canvas.drawBitmap(canvasHolder.frameBitmap, 0, 0, null);
        return source;
    }
}
