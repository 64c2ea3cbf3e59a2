/*
 * Keeps a rectangle of workspace layer 2 as an AlphaMap and swaps it with the layer's live pixels
 * on each undo or redo. BitmapEventBuilder collects the tool id, the image and an optional clip
 * rect. build then hands that same builder to the event, which goes on reading and writing its
 * fields. Because each undo or redo stores the pixels it replaced, repeated calls alternate
 * between the before and after images.
 */
package com.brivivia.video3d.maker.canvas.history;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Log;

import com.brivivia.video3d.maker.canvas.Workspace;
import com.brivivia.video3d.maker.canvas.helper.AlphaMap;

public class BitmapHistoryEvent extends HistoryEvent {

    /**
     * The builder is the event's state, and performUndo and performRedo replace its bitmap field
     * on every call.
     */
    private BitmapEventBuilder builder;

    private BitmapHistoryEvent (BitmapEventBuilder builder) {
        this.builder = builder;
    }

    @Override
    public int getToolId() {
        return builder.toolId;
    }

    @Override
    public int getByteSize() {
        return builder.bitmap.getSize();
    }

    @Override
    protected void performUndo (Workspace workspace) {
        // Get bitmap off canvas.
        BitmapEventBuilder temp = builder;
        // Capture the current pixels before clearing, since they become the stored image for the
        // opposite step.
        Bitmap current = workspace.getBitmap(2, temp.clipRect);

        // If successful, write the stored image back to the workspace.
        if (current != null) {
            Bitmap undo = temp.bitmap.getBitmap();

            if (undo != null) {
                // Clearing first keeps transparent parts of the stored image from letting the old
                // pixels show through.
                workspace.clear(2, temp.clipRect, false);
                workspace.drawBitmap(2, undo, temp.clipRect, 0, false);
                undo.recycle();

            } else {
                Log.e("GenericHistoryEvent", "onUndo() -> Failed to get undo image!");
            }

            workspace.invalidate(temp.clipRect);
            // The old map is released only after its bitmap has been drawn. The captured pixels
            // then take its place, so a following redo restores what this undo removed.
            temp.bitmap.release();

            // Store current bitmap in this state.
            temp.bitmap = AlphaMap.fromBitmap(current);
            current.recycle();

        } else {
            Log.w("GenericHistoryEvent", "onUndo() -> Draw layer is null!");
        }
    }

    /**
     * Same swap as performUndo: both store what they overwrote, so either call flips back the
     * other's change.
     */
    @Override
    protected void performRedo (Workspace workspace) {
        // Get bitmap off canvas.
        BitmapEventBuilder temp = builder;
        Bitmap current = workspace.getBitmap(2, temp.clipRect);

        // If successful, write the stored image back to the workspace.
        if (current != null) {
            Bitmap redo = temp.bitmap.getBitmap();

            if (redo != null) {
                workspace.clear(2, temp.clipRect, false);
                workspace.drawBitmap(2, redo, temp.clipRect, 0, false);
                redo.recycle();

            } else {
                Log.e("GenericHistoryEvent", "onRedo() -> Failed to get redo image!");
            }

            workspace.invalidate(temp.clipRect);
            temp.bitmap.release();

            // Store current bitmap in this state.
            temp.bitmap = AlphaMap.fromBitmap(current);
            current.recycle();

        } else {
            Log.w("GenericHistoryEvent", "onRedo() -> Draw layer is null!");
        }
    }

    @Override
    protected void onDispose () {
        if (builder.bitmap != null) {
            builder.bitmap.release();
            builder.bitmap = null;
        }
    }

    public static final class BitmapEventBuilder {

        Rect clipRect;
        AlphaMap bitmap;
        /**
         * Stays -1 until setToolId is called.
         */
        int toolId = -1;

        /**
         * The event keeps this builder rather than a new object, so setters called after build
         * change the built event.
         */
        public BitmapHistoryEvent build () {
            return new BitmapHistoryEvent(this);
        }

        public void setToolId (int id) {
            toolId = id;
        }

        public void setBitmap (Bitmap bitmap) {
            this.bitmap = AlphaMap.fromBitmap(bitmap);
            // Drops any clip set earlier, so the event then passes a null rect to every workspace
            // call.
            clipRect = null;
        }

        public void setBitmapWithClip(Bitmap bitmap, Rect rect) {
            this.bitmap = AlphaMap.fromBitmap(bitmap);
            // The rect is copied, so later edits by the caller leave the stored region unchanged.
            clipRect = new Rect(rect);
        }
    }
}
