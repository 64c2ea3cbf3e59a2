/*
 * Draws a solid stroke as a single path with round joins and square caps. Each drawSegment wipes
 * the target canvas and redraws the whole path. continueStroke adds a square dot, but only when
 * the path has no length. drawPath draws a finished path the same way. Both paints share colour
 * and alpha, and only strokePaint takes the width.
 */
package com.brivivia.video3d.maker.canvas.brush;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PorterDuff;
import android.graphics.RectF;

import com.brivivia.video3d.maker.canvas.Workspace;
import com.brivivia.video3d.maker.canvas.touch.TouchState;

public class LineStroke extends AbstractBrush {

    private final RectF bounds = new RectF();
    private final PathMeasure measure = new PathMeasure();

    private Paint strokePaint;
    private Paint dotPaint;

    public LineStroke(Context context, Workspace view) {
        super(context, view);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.SQUARE);
        strokePaint = paint;

        dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        setOpacity(0.5f);
        setColor(0xffffff00);
        setWidth(5.0f);
    }

    @Override
    public boolean isBitmapBased() {
        return true;
    }

    @Override
    protected void applyAlpha(int value) {
        strokePaint.setAlpha(value);
        dotPaint.setAlpha(value);
    }

    @Override
    protected void applyColor(int value) {
        // Uses the inherited alpha, so changing the colour keeps the current opacity.
        int color = Color.argb(alpha, Color.red(value), Color.green(value), Color.blue(value));
        strokePaint.setColor(color);
        dotPaint.setColor(color);
    }

    @Override
    protected void applyWidth(float value) {
        strokePaint.setStrokeWidth(value);
    }

    @Override
    protected void applyBlur(float value) {
    }

    @Override
    public void continueStroke(Canvas c, TouchState touchState) {
        final PathMeasure pathMeasure = measure;
        pathMeasure.setPath(touchState.path, false);
        if (pathMeasure.getLength() == 0.0f) {
            // The dot is a square with sides of appliedWidth, centred on the touch point.
            float radius = appliedWidth / 2.0f;
            bounds.set(
                    touchState.point.x - radius,
                    touchState.point.y - radius,
                    touchState.point.x + radius,
                    touchState.point.y + radius);
            c.drawRect(bounds, dotPaint);
        }
    }

    @Override
    public void drawPath(Canvas c, Path path) {
        c.drawPath(path, strokePaint);
    }

    @Override
    public void drawSegment(Canvas c, TouchState touchState) {
        // Clears every pixel of c, not just the area under the path, then draws the whole path in
        // one call. Overlapping parts of a translucent stroke are therefore not painted twice.
        c.drawColor(0x00000000, PorterDuff.Mode.CLEAR);
        c.drawPath(touchState.path, strokePaint);
    }
}
