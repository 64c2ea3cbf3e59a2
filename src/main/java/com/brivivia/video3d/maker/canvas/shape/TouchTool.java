/*
 * Shared base for tools driven by handles. onTouch hit-tests the down event. For the rest of that
 * gesture, it either passes every event to snapTouch or turns moves into handle drags by offsets
 * from lastPoint. Up applies the final offset, and cancel drags back to the down point. The
 * constructor loads handle sizes and the line paint from resources, and onCanvasScaleChanged calls
 * resize when the canvas scale changes.
 */
package com.brivivia.video3d.maker.canvas.shape;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.brivivia.video3d.maker.R;
import com.brivivia.video3d.maker.canvas.CanvasController;
import com.brivivia.video3d.maker.canvas.Workspace;
import com.brivivia.video3d.maker.canvas.touch.MotionInfo;

/**
 * Touch-driven tool. A down on a handle drags that handle for the rest of the gesture; any other
 * gesture goes to snapTouch.
 */
public abstract class TouchTool extends Tool {
    /**
     * Read by subclasses. EllipseRuler skips its first-touch rescale while this is set.
     */
    protected boolean lockLength;
    /**
     * Fraction of the gap between the finger and the snapped point that EllipseRuler adds back.
     * Zero or less adds nothing.
     */
    protected float elasticity;

    protected Context context;
    /**
     * Id of the handle chosen at the down event, or -1 when no handle was hit.
     */
    protected int activeHandle;

    private float handleRadius;

    protected final Paint linePaint;

    protected float density;
    /**
     * Half the side of a handle's square hit area.
     */
    protected float hotspotRadius;
    protected float hotspotHalfWidth;

    protected final PointF downPoint;
    /**
     * downPoint is kept for cancel, and lastPoint is the base for each drag offset.
     */
    protected final PointF lastPoint;

    protected final Rect hitRect;
    protected final Rect dirtyRect;
    protected final Rect bounds;

    public TouchTool(Context context, Workspace view, Callback callback) {
        super(view, callback);

        this.context = context;

        Resources resources = context.getResources();
        density = resources.getDisplayMetrics().density;
        handleRadius = resources.getDimension(R.dimen.ruler_move_point_radius);
        hotspotRadius = resources.getDimension(R.dimen.ruler_move_point_hotspot_radius);
        hotspotHalfWidth = resources.getDimension(R.dimen.ruler_draw_lock_hotspot_width) / 2.0f;

        downPoint = new PointF();
        lastPoint = new PointF();

        hitRect = new Rect();
        dirtyRect = new Rect();
        bounds = new Rect();

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStrokeCap(Paint.Cap.SQUARE);
        paint.setStrokeWidth(resources.getDimension(R.dimen.ruler_width));
        paint.setColor(0xff000000);
        // Set after setColor, which sets alpha to 255, so lines end up about two-thirds opaque.
        paint.setAlpha(170);
        paint.setShadowLayer(0.1f, 0.0f, 1.0f, 0xffffffff);
        paint.setStyle(Paint.Style.STROKE);
        linePaint = paint;
    }

    protected abstract int hitTest(float x, float y);

    protected abstract void dragHandle(int id, float offsetX, float offsetY);

    /**
     * Handle 2 is drawn as a square and every other handle as a circle, both sized by
     * handleRadius.
     */
    protected void drawHandle(Canvas c, int id, PointF point) {
        if (2 == id) { // move handle is drawn as a square
            c.drawRect(point.x - handleRadius, point.y - handleRadius,
                       point.x + handleRadius, point.y + handleRadius, linePaint);
        } else {
            c.drawCircle(point.x, point.y, handleRadius, linePaint);
        }
    }

    protected abstract void resize(int width, int height);

    @Override
    public void onCanvasScaleChanged(CanvasController controller) {
        resize(controller.getViewWidth(), controller.getViewHeight());
    }

    public boolean onTouch(MotionInfo info) {
        MotionEvent event = info.event;

        final int action = event.getActionMasked();

        // These are the coordinates of the first pointer only.
        final float x = event.getX();
        final float y = event.getY();

        if (action == MotionEvent.ACTION_DOWN) {
            downPoint.set(x, y);
            lastPoint.set(x, y);

            // -1 means no handle was hit. activeHandle keeps that value until the next down, so
            // every later event of the gesture also goes to snapTouch.
            activeHandle = hitTest(x, y);
            if (-1 == activeHandle) {
                snapTouch(info);
            } else {
                // The callback fires once per handle grab, before invalidate.
                notifyCallback();
                view.invalidate(null);
            }
        } else {
            if (-1 == activeHandle) {
                snapTouch(info);
            } else if (MotionEvent.ACTION_MOVE == action) {
                // dragHandle receives the change since the last event, not an absolute position,
                // so a handle follows the finger by adding up these steps.
                float offsetX = x - lastPoint.x;
                float offsetY = y - lastPoint.y;
                lastPoint.set(x, y);
                dragHandle(activeHandle, offsetX, offsetY);
            } else if (MotionEvent.ACTION_UP == action) {
                // The last increment is applied after invalidate. lastPoint is not updated, since
                // the gesture ends here.
                float offsetX = x - lastPoint.x;
                float offsetY = y - lastPoint.y;
                view.invalidate(null);
                dragHandle(activeHandle, offsetX, offsetY);
            } else if (MotionEvent.ACTION_CANCEL == action) {
                // Offset from the last position back to the down point, which returns the dragged
                // handle to where the gesture began. Example: down at (100, 100) and last at (150,
                // 120) give (-50, -20).
                float offsetX = downPoint.x - lastPoint.x;
                float offsetY = downPoint.y - lastPoint.y;
                view.invalidate(null);
                dragHandle(activeHandle, offsetX, offsetY);
            }
        }

        // Every event is consumed, including those passed to snapTouch.
        return true;
    }

    protected abstract void snapTouch(MotionInfo info);
}
