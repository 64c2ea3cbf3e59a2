/*
 * Wraps a bitmap as a drawable element, keeping a retained bitmap source, an AlphaMap texture
 * built from that bitmap, and bounds sized to it. The texture doubles as the image recorded in
 * history state, and release() drops both references.
 */
package com.brivivia.video3d.maker.canvas.element;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.brivivia.video3d.maker.canvas.helper.AlphaMap;
import com.brivivia.video3d.maker.canvas.helper.BitmapHelper;
import com.brivivia.video3d.maker.canvas.history.ImageHistoryEvent.ImageState;

public class BitmapElement extends Element
{
    /**
     * Retained reference; null before the first setSource and after release(), in which case
     * draw() paints nothing.
     */
    private BitmapHelper source;

    private Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * Rebuilt from the bitmap on every setSource and released with the element.
     */
    private AlphaMap texture;

    @Override
    public void release()
    {
        if (source != null)
        {
            source.release();
            source = null;
        }

        if (texture != null)
        {
            texture.release();
            texture = null;
        }
    }

    @Override
    public ImageState getHistoryState()
    {
        return buildHistoryState();
    }

    /**
     * The texture is handed to the state as is, so the state sees whichever AlphaMap is current
     * when this is called.
     */
    public ImageState buildHistoryState()
    {
        final ImageState state = new ImageState();
        state.setImage(texture);
        return state;
    }

    public void setBitmap(final Bitmap srcBitmap)
    {
        final BitmapHelper bitmapHelper = BitmapHelper.obtain(srcBitmap);
        setSource(bitmapHelper);
        // setSource retained its own reference and released the old source.
        bitmapHelper.release();
    }

    /**
     * Retains the new helper before releasing the old one, so passing the current source again
     * still leaves a held reference. The bounds reset to the bitmap size, e.g. 640x480 gives
     * (0,0,640,480), discarding any earlier move or resize.
     */
    public void setSource(final BitmapHelper sourceHelper)
    {
        final BitmapHelper oldSource = source;
        source = sourceHelper.retain();

        if (oldSource != null)
            oldSource.release();

        final Bitmap srcBitmap = source.getBitmap();

        bounds.set(0, 0, srcBitmap.getWidth(), srcBitmap.getHeight());
        if (texture != null)
            texture.release();
        texture = AlphaMap.fromBitmap(sourceHelper.getBitmap());
    }

    /**
     * Hands the caller its own retained reference, which the caller balances with release(), as
     * setBitmap does.
     */
    public BitmapHelper getSource()
    {
        return source.retain();
    }

    /**
     * A null source rectangle draws the whole bitmap, scaled into bounds.
     */
    @Override
    public void draw(final Canvas canvas)
    {
        if (source != null)
            canvas.drawBitmap(source.getBitmap(), null, bounds, paint);
    }
}
