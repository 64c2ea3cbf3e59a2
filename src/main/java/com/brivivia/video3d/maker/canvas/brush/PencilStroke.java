/*
 * Builds a pencil-like stroke by stamping a texture bitmap along the path. Each stamp is tinted by
 * the paint colour and jittered by a random offset. drawSegment gets its radius from pressure
 * through smoothRadius, and its stamp spacing from pressure and speed through computeSpread. Both
 * keep their last result in lastRadius and lastSpread and limit how far the next call may move
 * from it. beginStroke seeds lastRadius and draws the first segment. drawPath replays a path at
 * the fixed stroke width.
 */
package com.brivivia.video3d.maker.canvas.brush;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;

import com.brivivia.video3d.maker.R;
import com.brivivia.video3d.maker.canvas.Workspace;
import com.brivivia.video3d.maker.canvas.touch.TouchState;

import java.util.Random;

public class PencilStroke extends AbstractBrush {
    private final Paint paint;

    private final Random random = new Random();

    private Bitmap pencilTexture;
    private float lastRadius;
    /**
     * Spacing of the previous segment. beginStroke does not reset it, so the first limit of a
     * stroke comes from the stroke before.
     */
    private float lastSpread;

    private final float[] matrixValues = new float[9];
    private final Matrix matrix = new Matrix();
    private final PathMeasure measure = new PathMeasure();

    public PencilStroke(Context context, Workspace view) {
        super(context, view);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStyle(Paint.Style.FILL);
        this.paint = paint;

        // extractAlpha keeps only the texture's alpha, so every stamp is drawn in the paint's
        // colour and opacity.
        pencilTexture = BitmapFactory.decodeResource(context.getResources(), R.drawable.pencil).extractAlpha();

        setOpacity(1.0f);
        setColor(0xff000000);
        setWidth(0.6f);
    }

    @Override
    public boolean isBitmapBased() {
        return true;
    }

    @Override
    protected void applyAlpha(int value) {
        paint.setAlpha(value);
    }

    @Override
    protected void applyColor(int value) {
        paint.setColor(Color.argb(alpha, Color.red(value), Color.green(value), Color.blue(value)));
    }

    @Override
    protected void applyWidth(float value) {
        paint.setStrokeWidth(value);
    }

    @Override
    protected void applyBlur(float value) {
    }

    @Override
    public void drawPath(Canvas c, Path path) {
        final Bitmap pencilTexture = this.pencilTexture;
        final Paint paint = this.paint;
        final Random random = this.random;

        final Matrix matrix = this.matrix;
        final float[] matrixValues = this.matrixValues;

        final PathMeasure pathMeasure = measure;
        pathMeasure.setPath(path, false);
        final float pathLength = pathMeasure.getLength();

        final float strokeWidth = paint.getStrokeWidth();
        final float radius = strokeWidth / 2.0f;
        // Scales the texture's width to the stroke width. Example: width 20 on a 100 px texture
        // gives scale 0.2, radius 10 and spacing of about 2.86.
        final float scale = strokeWidth / pencilTexture.getWidth();
        final float spacing = radius / 3.5f;

        float tx;
        float ty;

        float distance = 0.0f;
        while (distance <= pathLength) {
            // Only the position goes into the matrix, so stamps are not turned to follow the path.
            // That is why the scale entries can be overwritten directly.
            pathMeasure.getMatrix(distance, matrix, PathMeasure.POSITION_MATRIX_FLAG);
            matrix.getValues(matrixValues);

            tx = 0.0f;
            ty = 0.0f;
            if (radius >= 1.0f) {
                // nextInt(10) returns 0..9, so the offset is 0 to 9% of the radius. With radius
                // 10, a stamp moves up to 0.9 px.
                tx = radius * random.nextInt(10) / 100.0f;
                ty = radius * random.nextInt(10) / 100.0f;
            }

            // Subtracting radius shifts the top-left corner so the point lands at the stamp's
            // centre when the texture is square. Because the jitter is subtracted too, stamps only
            // ever shift up and to the left.
            matrixValues[Matrix.MTRANS_X] -= tx + radius;
            matrixValues[Matrix.MTRANS_Y] -= ty + radius;

            matrixValues[Matrix.MSCALE_X] = scale;
            matrixValues[Matrix.MSCALE_Y] = scale;

            matrix.setValues(matrixValues);
            c.drawBitmap(pencilTexture, matrix, paint);

            distance += spacing;
        }
    }

    @Override
    public void beginStroke(Canvas c, TouchState touchState) {
        // Seeds lastRadius from the start pressure, so the first smoothRadius call is limited to
        // within 0.5 of it. Then draws the first stamp.
        lastRadius = appliedWidth / 2.0f * touchState.pressure;
        drawSegment(c, touchState);
    }

    @Override
    public void drawSegment(Canvas c, TouchState touchState) {
        final Bitmap pencilTexture = this.pencilTexture;
        final Paint paint = this.paint;
        final Random random = this.random;

        final Matrix matrix = this.matrix;
        final float[] matrixValues = this.matrixValues;

        final PathMeasure pathMeasure = measure;
        pathMeasure.setPath(touchState.path, false);
        final float pathLength = pathMeasure.getLength();

        final float radius = smoothRadius(touchState.pressure);
        // The radius is floored at 0.1 before computing the spread, and the spread is then capped
        // at 10 units.
        final float spacing = Math.min(computeSpread(Math.max(radius, 0.1f), touchState.pressure, touchState.speed), 10.0f);
        // The texture spans the diameter. Unlike drawPath, this follows the smoothed radius.
        final float scale = (radius * 2.0f) / pencilTexture.getWidth();

        float tx;
        float ty;

        // A path with no length is a tap, so one stamp without jitter is drawn, its top-left
        // corner one radius up and left of the touch point.
        if (0.0f == pathLength) { // dot
            matrix.setScale(scale, scale);
            matrix.postTranslate(touchState.point.x - radius, touchState.point.y - radius);
            c.drawBitmap(pencilTexture, matrix, paint);
            touchState.distance += spacing;
        } else {
            while (touchState.distance < pathLength) {
                pathMeasure.getMatrix(touchState.distance, matrix, PathMeasure.POSITION_MATRIX_FLAG);
                matrix.getValues(matrixValues);

                tx = 0.0f;
                ty = 0.0f;
                if (radius * 2.0f >= 1.0f) {
                    // Here the jitter scales with the diameter, giving 0 to 18% of the radius. It
                    // applies only when the diameter is at least 1.
                    tx = radius * 2.0f * random.nextInt(10) / 100.0f;
                    ty = radius * 2.0f * random.nextInt(10) / 100.0f;
                }

                matrixValues[Matrix.MTRANS_X] -= tx + radius;
                matrixValues[Matrix.MTRANS_Y] -= ty + radius;

                matrixValues[Matrix.MSCALE_X] = scale;
                matrixValues[Matrix.MSCALE_Y] = scale;

                matrix.setValues(matrixValues);
                c.drawBitmap(pencilTexture, matrix, paint);

                touchState.distance += spacing;
            }
        }
    }

    /**
     * Radius is appliedWidth/2 times pressure, clamped to [max(0.1, appliedWidth/20), appliedWidth].
     * It then changes by at most 0.5 per call. Example: appliedWidth 10 and pressure 3 give 10; with
     * a previous 8 this becomes 8.5.
     */
    private float smoothRadius(float pressure) {
        float maxWidth = appliedWidth;
        float minWidth = appliedWidth / 2.0f;

        float minThreshold = Math.max(0.1f, minWidth / 10.0f);
        float currentRadius = Math.max(
                Math.min(minWidth * pressure, maxWidth), minThreshold);

        // When lastRadius is zero, for example after zero pressure at beginStroke, the limit is
        // skipped for this call.
        if (lastRadius > 0.0f) {
            currentRadius = Math.max(
                    Math.min(currentRadius, lastRadius + 0.5f), lastRadius - 0.5f);
        }

        lastRadius = currentRadius;

        return currentRadius;
    }

    // Distance between texture stamps, limited to a third of the previous spread per step
    private float computeSpread(float radius, float pressure, float speed) {
        // Clamping keeps (40 - speed)/40 within [0, 1), so its log10 is not positive and the speed
        // term is not negative. At 40 that term is infinite, and min falls back to the base
        // spread.
        speed = Math.max(Math.min(speed, 40.0f), 0.001f);
        // Base is 0.8·radius. The result is the lesser of the base and the mean of the speed and
        // pressure terms, but at least min(radius/5, 2.5). Example: radius 5 gives base 4 and floor
        // 1.
        float spread = 4.0f * radius / 5.0f;
        // Example: radius 5, speed 20 and pressure 0.5 give a speed term of about 1.2 and a
        // pressure term of about 3.0. Their mean, 2.1, is below the base of 4 and above the floor
        // of 1. Pressure above 1 makes its term negative and narrows the spacing. Pressure 0 makes
        // the term infinite, which leaves the base.
        spread = Math.max(Math.min(spread,
                ((float) (-spread * Math.log10((40.0f - speed) / 40.0f))
                        + (float) (-(2.0f * radius) * Math.log10(pressure))) / 2.0f),
                Math.min(radius / 5.0f, 2.5f));

        // Each step stays within a third of the previous spread, so a previous spread of 3 allows
        // 2..4.
        if (lastSpread > 0.0f) {
            spread = Math.max(
                    Math.min(spread, lastSpread + lastSpread / 3.0f), lastSpread - lastSpread / 3.0f);
        }

        lastSpread = spread;

        return spread;
    }
}
