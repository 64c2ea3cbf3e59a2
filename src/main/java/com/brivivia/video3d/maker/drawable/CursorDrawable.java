/*
 * Draws the eye dropper's loupe at a size fixed in density-independent pixels: a filled disc and a
 * pointer towards the bottom edge, outlined by two rings. setColor changes only the disc's fill,
 * which stays transparent until the first call.
 */
package com.brivivia.video3d.maker.drawable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * The eye dropper's loupe: a disc centred on the sampled spot, filled with the sampled colour and
 * ringed in white and black, with a point at the bottom centre towards the finger.
 */
public class CursorDrawable extends Drawable {

    private final int width;
    private final int height;
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path point = new Path();

    public CursorDrawable(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        // The size is fixed in dp. At density 2 the loupe is 128×168 px and the stroke is 6 px;
        // the extra height below the disc holds the pointer.
        width = Math.round(64 * density);
        height = Math.round(84 * density);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(3 * density);
        fillPaint.setColor(Color.TRANSPARENT);
    }

    public void setColor(int color) {
        fillPaint.setColor(color);
        invalidateSelf();
    }

    @Override
    public int getIntrinsicWidth() {
        return width;
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        // The radius follows the width alone and leaves room for the outer ring. With 128 px
        // bounds and a 6 px stroke it is 58.
        float radius = b.width() / 2f - ringPaint.getStrokeWidth();
        float cx = b.exactCenterX();
        float cy = b.exactCenterY();
        point.reset();
        // The pointer's base sits inside the disc and its tip is at the bottom edge. At density 2
        // with cy 84 and radius 58, the base is at y 136.2, the disc ends at 142 and the tip is at
        // 168.
        point.moveTo(cx - radius / 3f, cy + radius * 0.9f);
        point.lineTo(cx, b.bottom);
        point.lineTo(cx + radius / 3f, cy + radius * 0.9f);
        point.close();
        ringPaint.setColor(Color.BLACK);
        // The pointer is drawn before the disc, so the disc covers its base and only the part
        // below the disc shows.
        canvas.drawPath(point, ringPaint);
        canvas.drawCircle(cx, cy, radius, fillPaint);
        ringPaint.setColor(Color.WHITE);
        // The white ring is centred on the disc's edge.
        canvas.drawCircle(cx, cy, radius, ringPaint);
        ringPaint.setColor(Color.BLACK);
        // The black ring is centred half a stroke further out, at 61 px in the example. It covers
        // 58 to 64 and so lies over the white ring's outer half, leaving a thin white line inside
        // a black outline.
        canvas.drawCircle(cx, cy, radius + ringPaint.getStrokeWidth() / 2f, ringPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        fillPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        fillPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
