/*
 * Models a rectangle tool that is resized, rotated and moved through three handles, and it snaps
 * touches onto its outline. The box is stored unrotated in rectBounds with radiusX and radiusY as
 * half sizes, while the handles sit in screen coordinates. Dragging the top or right handle
 * rebuilds the other handle at a right angle and updates the angle and one pair of bounds.
 * snapTouch works from the radii saved at the press.
 */
package com.brivivia.video3d.maker.canvas.shape;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.brivivia.video3d.maker.canvas.Workspace;
import com.brivivia.video3d.maker.canvas.touch.MotionInfo;

/**
 * A rectangle tool with three handles: top, right and centre. The box is kept unrotated in rectBounds
 * and turned by angle degrees about center when drawn.
 */
public class RotatableRect extends TouchTool {

    public final RectF rectBounds = new RectF();
    public final PointF topHandle = new PointF();
    public final PointF rightHandle = new PointF();
    public final PointF center = new PointF();


    public float radiusX;
    public float radiusY;
    /**
     * Degrees used by draw and snapTouch. It starts at 0, and every top or right handle drag
     * resets it from that handle's direction.
     */
    public float angle;

    /** 记录按下时的半径长度  */
    public float savedRadiusX;
    /**
     * Both saved radii are taken on each ACTION_DOWN and may be scaled in snapTouch. Move events
     * reuse them without changing radiusX, radiusY or rectBounds.
     */
    public float savedRadiusY;

    public int viewWidth;
    public int viewHeight;


    public RotatableRect(Context context, Workspace workspace, Callback callback) {
        super(context,workspace, callback);
        resize(workspace.getController().getViewWidth(),workspace.getController().getViewHeight());
    }



    @Override
    protected void resize(int width, int height) {
        // On an 800 by 600 view: frameSize is 300, center (400,300), bounds (250,150) to
        // (550,450), top handle (400,150), right handle (550,300), and both radii 150.
        if(viewWidth == 0 || viewHeight == 0) {      //仅第一次执行,更新初始的位置信息
            viewWidth = width;
            viewHeight = height;
            float frameSize = height / 2;
            rectBounds.set(0, 0, frameSize, frameSize);
            center.set(width / 2, height / 2);
            rectBounds.offset(center.x - (rectBounds.width() / 2), center.y - (rectBounds.height() / 2));
            topHandle.set(center.x, rectBounds.top);
            rightHandle.set(rectBounds.right, center.y);
            radiusX = rightHandle.x - center.x;
            radiusY = center.y - topHandle.y;
        }
    }

    @Override
    protected int hitTest(float x, float y) {
        if(isNear(topHandle, x, y)) {
            return 0;
        } else if(isNear(rightHandle, x,y)) {
            return 1;
        } else if(isNear(center, x, y)) {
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
                    moveTopHandle(dx, dy);
                    break;
                case 1:
                    moveRightHandle(dx, dy);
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

    @Override
    protected void snapTouch(MotionInfo motionInfo) {
        float x;
        float y;
        x = motionInfo.event.getX(0);
        y = motionInfo.event.getY(0);

        boolean movingAround = motionInfo.getAction() == MotionEvent.ACTION_DOWN;

        if (movingAround) {
            savedRadiusX = radiusX;
            savedRadiusY = radiusY;
        }
        float targetRx = savedRadiusX;
        float targetRy = savedRadiusY;
        float xSub = x - center.x;
        float ySub = y - center.y;
        // The touch angle is measured relative to the box's rotation, then brought back into [-PI,
        // PI] by a single 2 PI shift.
        float angleThetaRad = (float) (Math.atan2(ySub, xSub) - Math.toRadians(this.angle + 90));
        if (angleThetaRad > Math.PI) {
            angleThetaRad = (float) (-Math.PI + (angleThetaRad - Math.PI));
        } else if (angleThetaRad < -Math.PI) {
            angleThetaRad = (float) (Math.PI + (angleThetaRad + Math.PI));
        }
        // On a press away from the outline, both saved radii are scaled by touchRadius /
        // outlineRadius so the outline passes through the finger. For example, radii 150 and a
        // touch 250 away at theta 0 give multiplier 5/3 and radii 250, provided hotspotHalfWidth
        // is under 100.
        if (!lockLength && movingAround) { //Grow larger if out of bounds
            float[] targetPos = solveHandle(angleThetaRad, targetRx, targetRy);
            float outlineRadius = (float) Math.sqrt((targetPos[0]*targetPos[0]) + (targetPos[1]*targetPos[1]));
            float touchRadius = (float) Math.sqrt((xSub*xSub) + (ySub*ySub));
            if (Math.abs(outlineRadius - touchRadius) > hotspotHalfWidth) {
                float multiplier = touchRadius / outlineRadius;
                savedRadiusX = targetRx * multiplier;
                savedRadiusY = targetRy * multiplier;
                targetRx = savedRadiusX;
                targetRy = savedRadiusY;
            }
        }//end grow larger

        // Only the length of solveHandle's result is used. The point is re-placed at that length
        // along the touch's own direction from center, so the snapped touch stays on the
        // center-to-finger ray.
        float[] newVals = solveHandle(angleThetaRad, targetRx, targetRy);
        float newR = (float) Math.sqrt((newVals[0] * newVals[0]) + (newVals[1] * newVals[1]));
        newVals[0] = (float) (newR * Math.cos(angleThetaRad + Math.toRadians(this.angle + 90)));
        newVals[1] = (float) (newR * Math.sin(angleThetaRad + Math.toRadians(this.angle + 90)));
        motionInfo.event.setLocation(newVals[0] + center.x, newVals[1] + center.y);
        if (0 < elasticity) {
            motionInfo.event.offsetLocation((xSub - newVals[0]) * elasticity, (ySub - newVals[1]) * elasticity);
        }
    }

    @Override
    public void draw(Canvas canvas, Rect screenRect) {
        // Only the box is rotated. restore runs before the handles are drawn, so they appear at
        // their stored screen positions.
        canvas.save();
        canvas.rotate(this.angle, center.x, center.y);
        canvas.drawRect(rectBounds, linePaint);
        canvas.restore();

        drawHandle(canvas, 2, center);
        drawHandle(canvas, 0, topHandle);
        drawHandle(canvas, 1, rightHandle);
    }

    /**
     * 根据当前的Rx和Ry和当前触摸点的角度得到矩形边上与该触摸点同方向的点
     * @param theta 触摸点相对矩形方向的角度(弧度)
     * @param sx    x轴半径
     * @param sy    y轴半径
     * @return 该点相对中心的两个分量
     */
    private float[] solveHandle(float theta, float sx, float sy) {
        float[] target = new float[2];
        float cx;
        float cy;
        float fromRads = sx + sx;
        float toRads = sy + sy;
        // quadrant1 is the angle from the axis to a corner and splits theta into four edge
        // sectors. In each sector one component is pinned to a half size and the other is a half
        // size times tan or cot of theta: sx = sy = 150 and theta = PI/8 give (62.1, 150).
        float quadrant1 = (float) Math.atan(sx/sy);
        if (theta >= -quadrant1 && theta <= quadrant1) { //Top
            cx = (float) (toRads * Math.sin(theta) / (2.0 * Math.cos(theta)));
            cy = sy; //y
        } else if (theta > quadrant1 && theta <= Math.PI - quadrant1) { //Right
            cx = sx; //x
            cy = (float) (fromRads * Math.cos(theta) / (2.0 * Math.sin(theta)));
        } else if (theta >= -Math.PI + quadrant1 && theta < -quadrant1) { //Left
            cx = -sx; //x
            cy = (float) -(fromRads * Math.cos(theta) / (2.0 * Math.sin(theta)));
        } else { //Bottom
            cx = (float) -(toRads * Math.sin(theta) / (2.0 * Math.cos(theta)));
            cy = -sy; //y
        }
        // The components are stored swapped, y before x. snapTouch only takes the length (162.3 in
        // the example), so the order does not change its result.
        target[0] = cy;
        target[1] = cx;
        return target;
    }



    private void moveTopHandle(float dx, float dy) {
        topHandle.offset(dx, dy);
        // The top handle's direction sets the angle, and the right handle is rebuilt at its old
        // distance, 90 degrees clockwise on screen.
        float angleTheta = (float) Math.atan2(topHandle.y - center.y, topHandle.x - center.x);
        float xSubRight = rightHandle.x - center.x;
        float ySubRight = rightHandle.y - center.y;
        float mRadius = (float) Math.sqrt(xSubRight * xSubRight + ySubRight * ySubRight);
        float thetaAddNinety = (float) (angleTheta + Math.toRadians(90));
        rightHandle.set((float) (mRadius * Math.cos(thetaAddNinety)) + center.x, (float) (mRadius * Math.sin(thetaAddNinety)) + center.y);
        angle = (float) Math.toDegrees(angleTheta);

        float xSubTop = topHandle.x - center.x;
        float ySubTop = topHandle.y - center.y;
        // radiusX now follows the top handle's distance and sets the horizontal bounds, which draw
        // turns toward the top handle. Dragging the initial top handle up by 50 gives angle -90,
        // radiusX 200 and bounds x from 200 to 600, drawn from y 100 to 500.
        radiusX = (float) Math.sqrt(xSubTop * xSubTop + ySubTop * ySubTop);
        rectBounds.left = center.x - radiusX;
        rectBounds.right = center.x + radiusX;
    }

    private void moveRightHandle(float dx, float dy) {
        rightHandle.offset(dx, dy);
        float angleTheta = (float) Math.atan2(rightHandle.y - center.y, rightHandle.x - center.x);
        float xSubTop = topHandle.x - center.x;
        float ySubTop = topHandle.y - center.y;
        float mRadius = (float) Math.sqrt(xSubTop * xSubTop + ySubTop * ySubTop);
        // This mirrors moveTopHandle: the top handle is rebuilt 90 degrees counterclockwise at its
        // old distance. The angle is the right handle's direction minus 90, so the unmoved right
        // handle (550,300) gives -90.
        float thetaSubNinety = (float) (angleTheta - Math.toRadians(90));
        topHandle.set((float) (mRadius * Math.cos(thetaSubNinety)) + center.x, (float) (mRadius * Math.sin(thetaSubNinety)) + center.y);
        this.angle = (float) Math.toDegrees(thetaSubNinety);

        float xSubRight = rightHandle.x - center.x;
        float ySubRight = rightHandle.y - center.y;
        // radiusY follows the right handle's distance and sets the vertical bounds, which the -90
        // rotation lays out horizontally toward the right handle.
        radiusY = (float) Math.sqrt(xSubRight * xSubRight + ySubRight * ySubRight);
        rectBounds.top = center.y - radiusY;
        rectBounds.bottom = center.y + radiusY;
    }

    private void moveBody(float dx, float dy) {
        // Translates all four so the handles, center and box stay aligned; the angle and radii are
        // unchanged.
        center.offset(dx, dy);
        topHandle.offset(dx, dy);
        rightHandle.offset(dx, dy);
        rectBounds.offset(dx, dy);
    }

    private boolean isNear(PointF handle, float x, float y) {
        if (x > handle.x - hotspotRadius && x < handle.x + hotspotRadius
                && y > handle.y - hotspotRadius && y < handle.y + hotspotRadius) {
            return true;
        }
        return false;
    }
}
