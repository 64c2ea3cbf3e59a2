/*
 * Flood fills on a worker thread. On finger lift, if the tool is not busy, it marks itself busy,
 * captures the point and current colour, and starts a thread that runs fill under the workspace
 * lock. The returned undo event is posted to the main thread, pushed to history, and busy is
 * cleared. Other touch events are consumed but do nothing.
 */
package com.brivivia.video3d.maker.canvas.tool;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;

import com.brivivia.video3d.maker.canvas.Workspace;
import com.brivivia.video3d.maker.canvas.history.BitmapHistoryEvent;
import com.brivivia.video3d.maker.canvas.touch.MotionInfo;

/**
 * The fill (paint bucket) tool: a tap fills the region of the active layer that is connected to
 * the tapped pixel and has its exact colour. The fill runs on its own thread while the tool is
 * busy; it ends with one undoable event.
 */
public class EraseTool extends Tool implements IntParameter {

    /**
     * Bound to the main looper, so history pushes and busy-state changes after a fill run on the
     * main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int color = Color.BLACK;

    public EraseTool(Context context, Workspace canvasHolder, ToolHost host) {
        super(context, canvasHolder, host, 5, "Fill");
    }

    @Override
    public void setColor(int color) {
        this.color = color;
    }

    @Override
    public int getColor() {
        return color;
    }

    @Override
    public boolean onCanvasInputEvent(MotionInfo motion) {
        // isBusy gates new fills, so taps during a running fill are ignored rather than queued.
        if (motion.getAction() == MotionEvent.ACTION_UP && !isBusy()) {
            final int x = (int) motion.event.getX(0);
            final int y = (int) motion.event.getY(0);
            // The colour is copied before the thread starts, so a colour change mid-fill does not
            // alter this fill.
            final int fillColor = color;
            setBusy(true);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final BitmapHistoryEvent event = fill(x, y, fillColor);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (event != null) {
                                pushHistory(event);
                            }
                            setBusy(false);
                        }
                    });
                }
            }, "FillTool").start();
        }
        return true;
    }

    /** Fills under the workspace lock; returns the undo event, or null when nothing changed. */
    private BitmapHistoryEvent fill(int x, int y, int fillColor) {
        final Workspace workspace = canvasHolder;
        try {
            workspace.lock();
        } catch (InterruptedException e) {
            Log.w("EraseTool", "fill() -> acquire lock failed");
            return null;
        }
        try {
            Bitmap layer = workspace.frameBitmap;
            // Taps outside the bitmap, such as an x equal to the width after truncation, fill
            // nothing.
            if (layer == null || x < 0 || y < 0 || x >= layer.getWidth() || y >= layer.getHeight()) {
                return null;
            }
            int w = layer.getWidth(), h = layer.getHeight();
            int[] pixels = new int[w * h];
            layer.getPixels(pixels, 0, w, 0, 0, w, h);
            int target = pixels[y * w + x];
            // Filling with the target colour would change nothing, so no event is made.
            if (target == fillColor) {
                return null;
            }

            // Breadth-first over the 4-connected pixels of the target colour; each pixel is
            // marked when queued, so it is queued once.
            boolean[] filled = new boolean[w * h];
            // Each pixel is queued at most once, so w * h entries always suffice. p decodes as x =
            // p % w and y = p / w; e.g. with w 100, p 305 is (5, 3).
            int[] queue = new int[w * h];
            int head = 0, tail = 0;
            Rect bounds = new Rect(x, y, x + 1, y + 1);
            filled[y * w + x] = true;
            queue[tail++] = y * w + x;
            while (head < tail) {
                int p = queue[head++];
                int px = p % w, py = p / w;
                bounds.union(px, py, px + 1, py + 1);
                // Neighbours past an edge are -1 and skipped; the px checks stop p - 1 at column 0
                // from wrapping onto the previous row.
                int[] next = { px > 0 ? p - 1 : -1, px < w - 1 ? p + 1 : -1, py > 0 ? p - w : -1, py < h - 1 ? p + w : -1 };
                for (int q : next) {
                    if (q >= 0 && !filled[q] && pixels[q] == target) {
                        filled[q] = true;
                        queue[tail++] = q;
                    }
                }
            }

            // The region is copied before any pixel is written, so the builder gets the old
            // pixels; the region is the fill's bounding box, not the whole layer.
            Bitmap undo = workspace.getBitmap(2, bounds);
            if (undo == null) {
                return null;
            }
            BitmapHistoryEvent.BitmapEventBuilder builder = createHistoryBuilder();
            builder.setBitmapWithClip(undo, bounds);
            undo.recycle();

            int bw = bounds.width();
            int[] row = new int[bw * bounds.height()];
            // Only the bounding box is read and written back. Pixels inside it that are not marked
            // keep their values, so same-coloured pixels outside the connected region are left
            // alone.
            layer.getPixels(row, 0, bw, bounds.left, bounds.top, bw, bounds.height());
            for (int j = bounds.top; j < bounds.bottom; j++) {
                for (int i = bounds.left; i < bounds.right; i++) {
                    if (filled[j * w + i]) {
                        row[(j - bounds.top) * bw + i - bounds.left] = fillColor;
                    }
                }
            }
            layer.setPixels(row, 0, bw, bounds.left, bounds.top, bw, bounds.height());
            // Invalidating only the bounds limits the redraw to the changed area.
            workspace.invalidate(bounds);
            return builder.build();
        } finally {
            workspace.unlock();
        }
    }
}
