/*
 * Models a straight-line tool with three draggable handles: start, end and midpoint. The line is
 * drawn across the whole view width through the start and end handles. Touches are hit-tested
 * against the handles, and drags move one handle or the whole line. Every move ends in updateLine,
 * which refreshes dx, dy and slope; snapTouch then uses them to project touch points onto the
 * line.
 */
package com.brivivia.video3d.maker.canvas.shape;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.brivivia.video3d.maker.canvas.Workspace;
import com.brivivia.video3d.maker.canvas.touch.MotionInfo;

public class LineShape extends TouchTool {

    public final PointF startPoint = new PointF();
    public final PointF endPoint = new PointF();
    public final PointF startHandle = new PointF();
    public final PointF endHandle = new PointF();
    public final PointF midHandle = new PointF();
    /**
     * slope, dx and dy describe the vector from startHandle to endHandle. Only updateLine writes
     * them, and snapTouch reads dx and dy as the line direction.
     */
    public float slope;
    public float dx;
    public float dy;
    /**
     * Both stay zero until the first resize, which uses that as its run-once flag.
     */
    public int viewWidth, viewHeight;
    /**
     * Set only on ACTION_DOWN and reused for every later event of the same gesture.
     */
    private float dragOffsetX;
    private float dragOffsetY;




    public LineShape(Context context, Workspace workspace, Callback callback) {
        super(context,workspace, callback);
        resize(workspace.getController().getViewWidth(),workspace.getController().getViewHeight());
    }




    @Override
    protected void resize(int width, int height) {
        // With an 800 by 600 view, barSize is 100 because of integer division, so the handles
        // start at (100,300), (700,300) and (400,300).
        if(viewWidth==0||viewHeight==0){    //仅第一次执行,更新初始的位置信息
            float barSize = width / 8;
            viewWidth = width;
            viewHeight = height;
            startHandle.set(barSize, height / 2);
            endHandle.set(viewWidth - barSize, height / 2);
            midHandle.set((startHandle.x + endHandle.x) / 2, (startHandle.y + endHandle.y) / 2);
            updateLine();       //更新线的offset信息
        }
    }

    @Override
    protected int hitTest(float x, float y) {
        // Handles are checked in start, end, mid order, so where hotspots overlap the earlier one
        // wins; 0, 1 and 2 match the cases in dragHandle.
        if (isNear(startHandle, x, y)) {
            return 0;
        } else if (isNear(endHandle, x, y)) {
            return 1;
        } else if (isNear(midHandle, x, y)) {
            return 2;
        }
        return -1;
    }

    @Override
    protected void dragHandle(int hotspot, float dx, float dy) {
        try {
            view.lock();
            switch (hotspot) {
                case 0:
                    moveStartHandle(dx, dy);
                    break;
                case 1:
                    moveEndHandle(dx, dy);
                    break;
                case 2:
                    moveBody(dx, dy);
                    break;
            }
            view.invalidate(null);
            view.unlock();
        } catch (InterruptedException e) {
        }
    }

    /**
     * 将触摸点投影到直线上;按下时若未锁定且离直线较远,记录按下点与投影点的偏移
     * @param motionInfo 触摸信息
     */
    @Override
    protected void snapTouch(MotionInfo motionInfo) {
        float x;
        float y;
        x = motionInfo.event.getX(0);
        y = motionInfo.event.getY(0);
        float a, frac, cx, cy, xDiff, yDiff, distance;
        double b;
        // frac is the signed perpendicular offset from the line through startHandle, divided by
        // the squared direction length; stepping back along the normal gives the projection. Start
        // (100,300), direction (600,0) and touch (400,320) give a = -12000, frac = -1/30,
        // projection (400,300) and distance 20.
        a = (startHandle.y - y) * dx - (startHandle.x - x) * dy;
        b = Math.pow(dx, 2) + Math.pow(dy, 2);
        frac = (float) (a / b);
        cx = (x - (dy * frac));
        cy = (y + (dx * frac));
        xDiff = Math.abs(x - cx);
        yDiff = Math.abs(y - cy);
        distance = (float) Math.sqrt(xDiff * xDiff + yDiff * yDiff);
        if (motionInfo.getAction() == MotionEvent.ACTION_DOWN) {
            // The offset is measured from downPoint, not from the current x, y, and later move
            // events keep it until the next press.
            if (!lockLength && distance > hotspotHalfWidth) { //Only reposition if not close enough to path
                dragOffsetX = (downPoint.x - cx);
                dragOffsetY = (downPoint.y - cy);
            } //end if lockLength && too far away
            else { //Disable repositioning
                dragOffsetX = 0;
                dragOffsetY = 0;
            } //disable repositioning
        }
        motionInfo.event.setLocation(cx + dragOffsetX, cy + dragOffsetY);
        // In the example above with a zero drag offset, elasticity 0.5 pulls the point 10 pixels
        // back toward the raw touch, to (400,310).
        if (0 < elasticity) {
            motionInfo.event.offsetLocation((x - cx) * elasticity, (y - cy) * elasticity);
        }
    }

    @Override
    public void draw(Canvas canvas, Rect screenRect) {
        canvas.drawLine(startPoint.x, startPoint.y, endPoint.x, endPoint.y, linePaint);

        drawHandle(canvas, 2, midHandle);
        drawHandle(canvas, 0, startHandle);
        drawHandle(canvas, 1, endHandle);
    }

    private void moveStartHandle(float dx, float dy) {
        startHandle.offset(dx, dy);
        midHandle.set((startHandle.x + endHandle.x) / 2, (startHandle.y + endHandle.y) / 2);
        updateLine();//更新线的offset信息
    }

    private void moveEndHandle(float dx, float dy) {
        endHandle.offset(dx, dy);
        midHandle.set((startHandle.x + endHandle.x) / 2, (startHandle.y + endHandle.y) / 2);
        updateLine();
    }

    private void moveBody(float dx, float dy) {
        midHandle.offset(dx, dy);
        startHandle.offset(dx, dy);
        endHandle.offset(dx, dy);
        updateLine();
    }

    /**
     * Extends the line to x = 0 and x = viewWidth using the slope. Start (100,300) and end
     * (700,400) in an 800-wide view give slope 1/6, so the line runs from (0, 283.3) to (800,
     * 416.7).
     */
    private void updateLine() {
        dx = endHandle.x - startHandle.x;
        dy = endHandle.y - startHandle.y;
        slope = dy / dx;
        startPoint.x = 0;
        startPoint.y = startHandle.y - startHandle.x * slope;
        endPoint.x = viewWidth;
        endPoint.y = endHandle.y + (viewWidth - endHandle.x) * slope;
    }


    private boolean isNear(PointF handle, float x, float y) {
        // The hit area is a square of side 2 * hotspotRadius with exclusive edges, not a circle.
        if (x > handle.x - hotspotRadius && x < handle.x + hotspotRadius &&
                y > handle.y - hotspotRadius && y < handle.y + hotspotRadius) {
            return true;
        }
        return false;
    }

}
