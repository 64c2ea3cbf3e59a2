/*
 * Base for undo entries that redraw a transformed layer over a stored snapshot. A LayerState
 * subclass fills in the matrices, rects, path and bitmap, and createEvent wraps it in an event.
 * Undo paints the snapshot onto layer 2 and then calls drawPrimary. Redo does the same and then
 * calls drawSecondary. Both pass a clearing paint for the path, and dispose releases the snapshot.
 */
package com.brivivia.video3d.maker.canvas.history;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

import com.brivivia.video3d.maker.canvas.Workspace;
import com.brivivia.video3d.maker.canvas.helper.AlphaMap;

public abstract class LayerHistoryEvent extends HistoryEvent {

    /**
     * Shared with subclasses, which cast it to their own state type to read their extra fields.
     */
    protected LayerState state;
    private Paint clearPaint;

    public LayerHistoryEvent (LayerState state) {
        this.state = state;

        clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // CLEAR mode makes anything drawn with this paint transparent, so a path drawn with it
        // punches a hole in the layer.
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    /**
     * Returns the size in bytes of the bitmaps this history event holds.
     * */
    @Override
    public int getByteSize() {
        // Filled in by the subclasses' createEvent from the sizes of the maps they hold.
        return state.byteSize;
    }

    public Matrix getMatrix () {
        return state.matrix;
    }

    public Matrix getInverseMatrix () {
        return state.inverseMatrix;
    }

    public RectF getRect () {
        return state.rect;
    }

    public RectF getClipRect () {
        return state.clipRect;
    }

    @Override
    public void performUndo (Workspace workspace) {
        LayerState temp = state;

        // Restore the stored image onto layer 2 before drawing.
        if (temp.bitmap != null) {
            Bitmap undo = temp.bitmap.getBitmap();

            if (undo != null) {
                // The snapshot goes down first, so the cleared path and the redrawn content from
                // drawPrimary land on top of it.
                workspace.drawBitmap(2, undo, null, 0, false);
                undo.recycle();
            }
        }

        temp.drawPrimary(workspace.getImageCanvas(), clearPaint);
        workspace.invalidate(null);
    }

    @Override
    public void performRedo (Workspace workspace) {
        LayerState temp = state;

        // Restore the stored image onto layer 2 before drawing.
        if (temp.bitmap != null) {
            Bitmap undo = temp.bitmap.getBitmap();

            if (undo != null) {
                workspace.drawBitmap(2, undo, null, 0, false);
                undo.recycle();
            }
        }

        // Redo differs from undo only here: it draws with inverseMatrix and clipRect through
        // drawSecondary.
        temp.drawSecondary(workspace.getImageCanvas(), clearPaint);
        workspace.invalidate(null);
    }

    @Override
    public void onDispose () {
        LayerState state = this.state;

        if (state.bitmap != null) {
            // Nulling the field after release makes the null checks in performUndo and performRedo skip
            // the restore step.
            state.bitmap.release();
            state.bitmap = null;
        }
    }

    /**
     * Holds the values an event needs to redraw. setMatrices, setRects and setPath keep the passed
     * objects by reference, so changes the caller makes to them later show up when the event
     * draws.
     */
    public static abstract class LayerState {

        /**
         * Bytes counted for this state. The subclasses' createEvent adds to it, and getByteSize
         * reports it.
         */
        public int byteSize;

        public Matrix matrix, inverseMatrix;
        public RectF rect, clipRect;
        public AlphaMap bitmap;
        public Path path;

        public void setMatrices (Matrix matrix, Matrix inverseMatrix) {
            this.matrix = matrix;
            this.inverseMatrix = inverseMatrix;
        }

        public void setRects (RectF rect, RectF clipRect) {
            this.rect = rect;
            this.clipRect = clipRect;
        }

        public void setPath (Path path) {
            this.path = path;
        }

        public void setBitmap (AlphaMap image) {
            // The stored map comes from copy rather than being the caller's object, and onDispose
            // releases this stored one.
            bitmap = image.copy();
        }

        public abstract void drawPrimary(Canvas canvas, Paint paint);

        public abstract void drawSecondary(Canvas canvas, Paint paint);

        public abstract LayerHistoryEvent createEvent ();
    }
}
