/*
 * Undo entry for an image placed on the canvas. ImageState adds the placed image to the layer
 * snapshot held by LayerState. It draws that image through the primary or the secondary matrix and
 * rect when LayerHistoryEvent undoes or redoes. createEvent totals the stored bytes before
 * wrapping the state in an event.
 */
package com.brivivia.video3d.maker.canvas.history;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.brivivia.video3d.maker.canvas.helper.AlphaMap;

public class ImageHistoryEvent extends LayerHistoryEvent {

    public ImageHistoryEvent (ImageState state) {
        super(state);
    }

    @Override
    public int getToolId() {
        // Fixed tool id returned for every image event.
        return 8;
    }

    @Override
    public void onDispose () {
        // The parent releases the layer snapshot first, and the source image is released here as
        // well.
        super.onDispose();
        ImageState state = (ImageState) this.state;

        if (state.sourceBitmap != null) {
            state.sourceBitmap.release();
            state.sourceBitmap = null;
        }
    }

    public static class ImageState extends LayerHistoryEvent.LayerState {

        private AlphaMap sourceBitmap;
        /**
         * Bitmap filtering smooths the image when the matrix scales or rotates it.
         */
        private Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

        @Override
        public LayerHistoryEvent createEvent() {
            // Adds to byteSize rather than setting it, so the reported size is the sum of both
            // maps plus any value already there.
            if (bitmap != null) {
                byteSize += bitmap.getSize();
            }
            if (sourceBitmap != null) {
                byteSize += sourceBitmap.getSize();
            }

            return new ImageHistoryEvent(this);
        }

        public void setImage (AlphaMap image) {
            sourceBitmap = image.copy();
        }

        @Override
        public void drawPrimary (Canvas canvas, Paint pathPaint) {
            if (sourceBitmap != null && matrix != null && rect != null) {
                Bitmap image = sourceBitmap.getBitmap();

                if (image != null) {
                    if (path != null) {
                        // LayerHistoryEvent passes a clearing paint here, so the path region is
                        // erased in the canvas's own coordinates before the matrix is applied.
                        canvas.drawPath(path, pathPaint);
                    }

                    canvas.save();
                    // setMatrix replaces the canvas matrix rather than concatenating it, and
                    // restore brings back the previous one.
                    canvas.setMatrix(matrix);
                    // A null source rect draws the whole image scaled into rect.
                    canvas.drawBitmap(image, null, rect, paint);
                    canvas.restore();

                    image.recycle();
                }
            }
        }

        @Override
        public void drawSecondary (Canvas canvas, Paint pathPaint) {
            // Mirror of drawPrimary, using inverseMatrix and clipRect instead of matrix and rect.
            if (sourceBitmap != null && inverseMatrix != null && clipRect != null) {
                Bitmap image = sourceBitmap.getBitmap();

                if (image != null) {
                    if (path != null) {
                        canvas.drawPath(path, pathPaint);
                    }

                    canvas.save();
                    canvas.setMatrix(inverseMatrix);
                    canvas.drawBitmap(image, null, clipRect, paint);
                    canvas.restore();

                    image.recycle();
                }
            }
        }
    }
}
