/*
 * Keeps an ellipse guide on screen and bends touches onto it. Three handles edit it. Dragging the
 * top handle sets rotation and radiusX, and dragging the right handle sets rotation and radiusY.
 * Each of these keeps the other handle perpendicular at its old distance. The centre handle moves
 * everything. ellipseBounds holds the unrotated ellipse, which draw rotates about the centre.
 * snapTouch works with the radii captured at the gesture's down event and moves the event to the
 * outline point in the direction of the touch.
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
 * Rotatable ellipse ruler with top, right and centre handles. snapTouch snaps the touch point
 * onto its outline.
 */
public class EllipseRuler extends TouchTool {
    public int viewWidth;
    public int viewHeight;
    /**
     * Measured in degrees, clockwise on screen because y grows downward. draw applies it to the
     * canvas, and snapTouch removes it from touch angles.
     */
    public float rotation;

    public float radiusX;
    public float radiusY;

    /**
     * Radii captured at touch down and used for the whole gesture. A first touch away from the
     * outline rescales them, but it does not change radiusX, radiusY or the drawn ellipse.
     */
    public float baseRadiusX;
    public float baseRadiusY;

    public final RectF ellipseBounds = new RectF();
    public final PointF topHandle = new PointF();
    public final PointF rightHandle = new PointF();
    public final PointF centerHandle = new PointF();

    public EllipseRuler(Context context, Workspace view, Callback callback) {
        super(context, view, callback);
        resize(view.getController().getViewWidth(), view.getController().getViewHeight());
    }

    @Override
    protected int hitTest(float x, float y) {
        // Handles are tested in the order top, right, centre, so where hotspots overlap the
        // earlier handle wins. Id 2 is the handle that drawHandle draws as a square.
        if (containsPoint(topHandle, x, y)) {
            return 0; // top handle
        } else if (containsPoint(rightHandle, x, y)) {
            return 1; // right handle
        } else if (containsPoint(centerHandle, x, y)) {
            return 2; // move handle
        }
        return -1;
    }

    private boolean containsPoint(PointF point, float x, float y) {
        // The hit area is a square with sides of 2·hotspotRadius and strict edges, so a point
        // exactly on the border misses.
        return x > point.x - hotspotRadius && x < point.x + hotspotRadius &&
                y > point.y - hotspotRadius && y < point.y + hotspotRadius;
    }

    @Override
    protected void dragHandle(int id, float offsetX, float offsetY) {
        // If lock is interrupted, this drag step is dropped: no handle moves and nothing is
        // rendered.
        try {
            view.lock();
            // An unknown id moves nothing, but the view is still invalidated.
            switch (id) {
                case 0:
                    moveTopHandle(offsetX, offsetY);
                    break;
                case 1:
                    moveRightHandle(offsetX, offsetY);
                    break;
                case 2:
                    moveCenter(offsetX, offsetY);
                    break;
            }
            view.invalidate(null);
            view.unlock();
        } catch (InterruptedException ie) {
        }
    }

    @Override
    protected void resize(int width, int height) {
        // Sets up the geometry only while a view dimension is still zero, so later size changes
        // leave the ruler where it is. Example: 1080×1920 gives a 960 square centred at (540,
        // 960), bounds (60, 480)-(1020, 1440) and both radii 480.
        if (viewWidth == 0 || viewHeight == 0) {
            viewWidth = width;
            viewHeight = height;

            // viewHeight / 2 uses integer division, so an odd height drops half a pixel.
            final float frameSize = viewHeight / 2;

            ellipseBounds.set(0.0f, 0.0f, frameSize, frameSize);
            centerHandle.set(width / 2, height / 2);

            ellipseBounds.offset(
                    centerHandle.x - ellipseBounds.width() / 2.0f,
                    centerHandle.y - ellipseBounds.height() / 2.0f);

            topHandle.set(centerHandle.x, ellipseBounds.top);
            rightHandle.set(ellipseBounds.right, centerHandle.y);

            radiusX = rightHandle.x - centerHandle.x;
            radiusY = centerHandle.y - topHandle.y;
        }
    }

    // Snaps the touch point onto the ellipse outline
    @Override
    protected void snapTouch(MotionInfo info) {
        float pointX = info.event.getX(0);
        float pointY = info.event.getY(0);

        boolean firstTouch = info.getAction() == MotionEvent.ACTION_DOWN;
        if (firstTouch) {
            baseRadiusX = radiusX;
            baseRadiusY = radiusY;
        }

        final float startRadiusX = baseRadiusX;
        final float startRadiusY = baseRadiusY;

        float directionX = pointX - centerHandle.x;
        float directionY = pointY - centerHandle.y;

        // Angle of the touch within the ellipse's own unrotated frame.
        float angle = (float) (Math.atan2(directionY, directionX) - Math.toRadians(rotation));
        float cosX = (float) Math.cos(angle);
        float sinX = (float) Math.sin(angle);

        // Distance from the centre to the outline at that angle, taken from the polar form of an
        // axis-aligned ellipse. Example: radii 200 and 100 at 90° give 20000 / 200 = 100.
        float radius = (float) (
                (startRadiusX * startRadiusY) /
                        Math.sqrt(Math.pow(startRadiusY * cosX, 2.0) + Math.pow(startRadiusX * sinX, 2.0)));

        float length = (float) Math.sqrt((directionX * directionX) + (directionY * directionY));
        float step = Math.abs(length - radius);

        // This runs only on the down event, with lockLength off and the touch more than
        // hotspotHalfWidth away from the outline. It scales the base radii by length/radius, so
        // the snapping ellipse keeps its shape and passes through the finger. Example: radius 100
        // with a touch at 150 gives a factor of 1.5.
        if (!lockLength && firstTouch && step > hotspotHalfWidth) {

            float p = length / radius;

            baseRadiusX *= p;
            baseRadiusY *= p;

            radius = (float) (
                    (baseRadiusX * baseRadiusY) /
                            Math.sqrt(Math.pow(baseRadiusY * cosX, 2.0) + Math.pow(baseRadiusX * sinX, 2.0)));
        }

        float touchX = radius * cosX;
        float touchY = radius * sinX;
        // touchRadius equals radius because cos² + sin² is 1. The point is then rotated back to
        // screen orientation.
        float touchRadius = (float) Math.sqrt((touchX * touchX) + (touchY * touchY));

        float finalX = (float) (touchRadius * Math.cos(angle + Math.toRadians(rotation)));
        float finalY = (float) (touchRadius * Math.sin(angle + Math.toRadians(rotation)));

        info.event.setLocation(centerHandle.x + finalX, centerHandle.y + finalY);

        // Moves the event back toward the finger by this fraction of the gap. For example, 0.25
        // covers a quarter of it. Zero or less leaves the event on the outline.
        if (0.0f < elasticity) {
            info.event.offsetLocation((directionX - finalX) * elasticity,
                    (directionY - finalY) * elasticity);
        }

    }

    @Override
    public void draw(Canvas c, Rect dirtyRect) {
        c.save();
        c.rotate(rotation, centerHandle.x, centerHandle.y);
        c.drawArc(ellipseBounds, 0.0f, 360.0f, true, linePaint);
        c.restore();

        // Handles are drawn after restore because their points are already in screen coordinates.
        drawHandle(c, 2, centerHandle);
        drawHandle(c, 0, topHandle);
        drawHandle(c, 1, rightHandle);
    }

    private void moveTopHandle(float offsetX, float offsetY) {
        topHandle.offset(offsetX, offsetY);
        // The direction from centre to top becomes the rotation, and the right handle is placed
        // 90° further round at its old distance. Example: dragging top to 100 units right of the
        // centre gives rotation 0, puts the right handle directly below the centre, and sets
        // radiusX to 100.
        float angle = (float) Math.atan2(topHandle.y - centerHandle.y,
                topHandle.x - centerHandle.x);

        float diffX = rightHandle.x - centerHandle.x;
        float diffY = rightHandle.y - centerHandle.y;
        float length = (float) Math.sqrt(diffX * diffX + diffY * diffY);

        float handleAngle = (float) (angle + Math.toRadians(90.0));
        float handleX = (float) (length * Math.cos(handleAngle)) + centerHandle.x;
        float handleY = (float) (length * Math.sin(handleAngle)) + centerHandle.y;

        rightHandle.set(handleX, handleY);
        rotation = (float) Math.toDegrees(angle);

        float innerX = topHandle.x - centerHandle.x;
        float innerY = topHandle.y - centerHandle.y;
        float radius = (float) Math.sqrt(innerX * innerX + innerY * innerY);

        radiusX = radius;

        // Only the horizontal extent of the unrotated bounds changes here; moveRightHandle sets
        // the vertical extent.
        ellipseBounds.left = centerHandle.x - radius;
        ellipseBounds.right = centerHandle.x + radius;
    }

    private void moveRightHandle(float offsetX, float offsetY) {
        rightHandle.offset(offsetX, offsetY);
        float angle = (float) Math.atan2(rightHandle.y - centerHandle.y,
                rightHandle.x - centerHandle.x);

        float diffX = topHandle.x - centerHandle.x;
        float diffY = topHandle.y - centerHandle.y;
        float length = (float) Math.sqrt(diffX * diffX + diffY * diffY);

        // The top handle goes 90° back from the right handle, and rotation follows the top
        // handle's direction, matching moveTopHandle.
        float handleAngle = (float) (angle - Math.toRadians(90.0));
        float handleX = (float) (length * Math.cos(handleAngle)) + centerHandle.x;
        float handleY = (float) (length * Math.sin(handleAngle)) + centerHandle.y;

        topHandle.set(handleX, handleY);
        rotation = (float) Math.toDegrees(handleAngle);

        float innerX = rightHandle.x - centerHandle.x;
        float innerY = rightHandle.y - centerHandle.y;
        float radius = (float) Math.sqrt(innerX * innerX + innerY * innerY);

        radiusY = radius;

        // Only the vertical extent of the unrotated bounds changes here.
        ellipseBounds.top = centerHandle.y - radius;
        ellipseBounds.bottom = centerHandle.y + radius;
    }

    private void moveCenter(float offsetX, float offsetY) {
        // Moves every point and the bounds together, leaving the radii and rotation unchanged.
        centerHandle.offset(offsetX, offsetY);
        topHandle.offset(offsetX, offsetY);
        rightHandle.offset(offsetX, offsetY);
        ellipseBounds.offset(offsetX, offsetY);
    }
}
