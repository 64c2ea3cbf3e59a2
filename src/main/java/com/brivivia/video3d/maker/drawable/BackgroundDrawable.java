package com.brivivia.video3d.maker.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Draws a source drawable shifted by an offset, so that a view placed at (-offsetX, -offsetY) on
 * screen shows the same pixels as a window background drawn from the screen origin.
 */
public class BackgroundDrawable extends Drawable {
    private final Drawable source;
    private final int offsetX;
    private final int offsetY;

    public BackgroundDrawable(Drawable source, int offsetX, int offsetY) {
        this.source = source;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // The source covers the area from the screen origin to the far corner of these bounds.
        source.setBounds(bounds.left + offsetX, bounds.top + offsetY, bounds.right, bounds.bottom);
        canvas.save();
        canvas.clipRect(bounds);
        source.draw(canvas);
        canvas.restore();
    }

    @Override
    public void setAlpha(int alpha) {
        source.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        source.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return source.getOpacity();
    }
}
