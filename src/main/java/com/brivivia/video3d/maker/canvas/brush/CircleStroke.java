/*
 * Stamps filled circles along a touch path so that a stroke's thickness can change from stamp to
 * stamp. Each time the path grows, drawSegment moves the radius linearly from lastWidth to a
 * target based on pressure. continueStroke tapers whatever length is left, from lastWidth down to
 * 40% along a quadratic curve. drawPath redraws a whole path at one fixed radius.
 * touchState.distance records how far stamping has reached, so each call carries on where the
 * previous one stopped.
 */
package com.brivivia.video3d.maker.canvas.brush;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;

import com.brivivia.video3d.maker.canvas.Workspace;
import com.brivivia.video3d.maker.canvas.touch.TouchState;

/**
 * Brush that stamps filled circles along the path. The radius follows touch pressure and tapers off
 * at the end of the stroke.
 */
public class CircleStroke extends AbstractBrush {
    /**
     * applyColor forces alpha to 255 and applyAlpha does nothing, so the opacity setting never
     * reaches this paint. Its stroke width sets how far apart the stamps are.
     */
    private final Paint paint;

    /**
     * Radius used for the previous segment. The next segment and the final taper both start from
     * it.
     */
    private float lastWidth;

    private final float[] position = new float[2];
    private final PathMeasure measure = new PathMeasure();

    public CircleStroke(Context context, Workspace view) {
        super(context, view);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStyle(Paint.Style.FILL);
        this.paint = paint;

        setOpacity(1.0f);
        setColor(0xff000000);
        setWidth(0.7f);
    }

    @Override
    protected void applyAlpha(int value) {
    }

    @Override
    protected void applyColor(int value) {
        paint.setColor(Color.argb(255, Color.red(value), Color.green(value), Color.blue(value)));
    }

    @Override
    protected void applyWidth(float value) {
        paint.setStrokeWidth(value);
    }

    @Override
    protected void applyBlur(float value) {
    }

    /**
     * Radius is half the applied width times pressure, clamped to 0.5x..1.5x of that half. Example:
     * appliedWidth 10 gives 5; pressure 2 gives 10, clamped to 7.5. Below a half-width of 2, pressure is
     * ignored.
     */
    private float computeRadius(float pressure, boolean smooth) {
        float radius = appliedWidth / 2.0f;
        if (radius < 2.0f) {
            return radius;
        }

        float maxWidth = radius * 1.5f;
        float minWidth = Math.max(0.1f, 0.5f * radius);

        if (smooth) {
            // Smoothing stops the radius from falling below 80% of the previous one. For example,
            // lastWidth 10 sets a floor of 8.
            minWidth = Math.max(minWidth, lastWidth * 0.8f);
        }

        // A width above 5 narrows the clamp to 0.9x..1.1x of the half-width and replaces the
        // smoothing floor. Example: appliedWidth 10 and pressure 2 give 10, which is clamped to
        // 5.5.
        if (width > 5.0f) {
            maxWidth = radius * 1.1f;
            minWidth = 0.9f * radius;
        }

        return Math.max(Math.min(radius * pressure, maxWidth), minWidth);
    }

    /**
     * Returns the point at t on a quadratic Bézier curve: t 0 gives start and t 1 gives end.
     * Example: start 10, control 9 and end 4 at t 0.5 give 2.5 + 4.5 + 1 = 8.
     */
    private float quadraticBezier(float start, float control, float end, float t) {
        return (float) (Math.pow(1.0f - t, 2.0) * start +
                2.0f * (1.0f - t) * t * control +
                t * t * end);
    }

    @Override
    public void beginStroke(Canvas c, TouchState touchState) {
        // The radius follows the pressure. lastWidth is seeded before the stroke begins, so the first
        // segment interpolates from a defined radius.
        lastWidth = computeRadius(touchState.pressure, false);
        super.beginStroke(c, touchState);
    }

    @Override
    public void continueStroke(Canvas c, TouchState touchState) {
        final Paint paint = this.paint;
        final float[] position = this.position;

        final PathMeasure pathMeasure = measure;
        pathMeasure.setPath(touchState.path, false);
        final float pathLength = pathMeasure.getLength();

        // distance is the length already stamped. Nothing is left to taper once it has reached the
        // end of the path.
        if (touchState.distance >= pathLength) return;

        // Stamps sit a tenth of the stroke width apart, kept within 1..10. Width 30 gives 3, and
        // width 4 gives 1.
        final float spacing = Math.min(Math.max(paint.getStrokeWidth() * 0.1f, 1.0f), 10.0f);

        final float start = lastWidth;
        final float end = 0.4f * start;
        final float control = 0.9f * start;

        // The early return keeps this positive, so progress runs from 0 at the first stamp toward
        // 1 at the end of the path, with no division by zero.
        final float initialLength = (pathLength - touchState.distance);

        // taper the remaining part of the stroke
        while (touchState.distance < pathLength) {
            pathMeasure.getPosTan(touchState.distance, position, null);

            float remaining = (pathLength - touchState.distance);
            float progress = 1.0f - remaining / initialLength;

            c.drawCircle(position[0], position[1],
                    quadraticBezier(start, control, end, progress), paint);

            // Distance is pushed past the end, so a second call finds nothing left and draws
            // nothing.
            touchState.distance += spacing;
        }
    }

    @Override
    public void drawPath(Canvas c, Path path) {
        final Paint paint = this.paint;
        final float[] position = this.position;

        final PathMeasure pathMeasure = measure;
        pathMeasure.setPath(path, false);
        final float pathLength = pathMeasure.getLength();

        final float radius = paint.getStrokeWidth() / 2.0f;
        // Example: stroke width 12 gives radius 6 and stamps 2 apart. A width of 60 or more caps
        // the spacing at 10.
        final float spacing = Math.min(radius / 3.0f, 10.0f);

        float distance = 0.0f;
        while (distance <= pathLength) {
            pathMeasure.getPosTan(distance, position, null);
            c.drawCircle(position[0], position[1], radius, paint);
            distance += spacing;
        }
    }

    @Override
    public void drawSegment(Canvas c, TouchState touchState) {
        final Paint paint = this.paint;
        final float[] position = this.position;

        final PathMeasure pathMeasure = measure;
        pathMeasure.setPath(touchState.path, false);
        final float pathLength = pathMeasure.getLength();

        final float spacing = Math.min(Math.max(paint.getStrokeWidth() * 0.1f, 1.0f), 10.0f);
        final float currentWidth = computeRadius(touchState.pressure, true);

        float increment;

        // A path with no length is a tap, so one circle is drawn at the touch point with the new
        // radius.
        if (0.0f == pathLength) { // dot
            c.drawCircle(touchState.point.x, touchState.point.y, currentWidth, paint);
            touchState.distance += spacing;
        } else if (touchState.distance < pathLength) {
            if (touchState.distance + spacing <= pathLength) {
                // Spreads the change in radius evenly over the stamps that are left. Example:
                // lastWidth 4, target 6, 20 units remaining and spacing 2 give 10 steps of 0.2.
                increment = (currentWidth - lastWidth) / ((pathLength - touchState.distance) / spacing);
            } else {
                // When less than one spacing is left, the remaining stamps keep lastWidth.
                increment = 0.0f;
            }

            float radius = lastWidth;

            while (touchState.distance <= pathLength) {
                pathMeasure.getPosTan(touchState.distance, position, null);
                c.drawCircle(position[0], position[1], radius, paint);
                radius += increment;
                touchState.distance += spacing;
            }
        }

        // Stored even when nothing was drawn, so the next segment and the taper start from this
        // target.
        lastWidth = currentWidth;
    }
}
