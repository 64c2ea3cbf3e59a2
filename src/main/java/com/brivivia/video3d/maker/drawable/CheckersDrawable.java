/*
 * Turns the given tile drawable into a bitmap once, then fills any bounds with that bitmap
 * repeated in both directions, so drawing needs no further work on the tile.
 */
package com.brivivia.video3d.maker.drawable;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * Fills its bounds with the given checker tile repeated, as the background behind transparent
 * previews.
 */
public class CheckersDrawable extends Drawable {

    private final Paint paint = new Paint();

    public CheckersDrawable(Drawable tile) {
        // getIntrinsicWidth/Height give -1 for drawables without a size, such as plain colours,
        // and createBitmap rejects sizes below 1, so the tile is at least 1×1.
        int w = Math.max(1, tile.getIntrinsicWidth());
        int h = Math.max(1, tile.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        tile.setBounds(0, 0, w, h);
        tile.draw(new Canvas(bitmap));
        // The shader repeats in canvas coordinates, so the pattern lines up with the canvas
        // origin, not with the bounds' top-left corner.
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawRect(getBounds(), paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.OPAQUE;
    }
}
