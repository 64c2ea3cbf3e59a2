package com.brivivia.video3d.maker.canvas;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.util.concurrent.locks.ReentrantLock;

/**
 * The drawing document: four canvas-size layers, the lock every pixel access holds, the viewport
 * and the renderer. Layer 0 is the composite below the active layer (background, lower layers,
 * onion frames), 1 the composite above it, 2 the active frame layer (the pixels that are edited
 * and saved) and 3 the scratch layer a stroke or preview is drawn on, merged into 2 by
 * commitStroke. Rendering runs on the looper given to the constructor and draws into the
 * surface holder: layers 0, 2, 3, 1 through the viewport, then the active tool's overlay.
 */
public class Workspace {

    private static final String TAG = "Workspace";

    public interface WorkspaceCallbacks {
        /** The document is allocated and the surface has a size. Called once. */
        void onCanvasReady(CanvasController canvas);

        /** The document or the viewport scale changed; tools rescale to it. */
        void onCanvasAttached(CanvasController canvas);

        void onTransform(float zoom, float offsetX, float offsetY);
    }

    /** Layer 0. */
    public Bitmap baseLayer;
    /** Layer 1. */
    public Bitmap topLayer;
    /** Layer 2. */
    public Bitmap frameBitmap;
    /** Document-size bitmap for playback, still previews and paste composition. */
    public Bitmap previewBitmap;

    private final Canvas[] canvases = new Canvas[4];
    private final Bitmap[] layers = new Bitmap[4];

    private final ReentrantLock lock = new ReentrantLock();
    private final Handler handler;
    private final CanvasController controller = new CanvasController();
    private final Paint replacePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Rect strokeRect = new Rect();
    private final Rect viewRect = new Rect();
    private final Matrix inverse = new Matrix();

    private WorkspaceCallbacks callbacks;
    private ToolManager toolManager;
    private SurfaceHolder holder;
    private Drawable backgroundDrawable;
    private int backgroundColor = 0xff808080;
    private int borderSize;
    private Bitmap shownBitmap;
    private boolean readyReported;
    private volatile boolean renderPending;

    private final Runnable renderTask = new Runnable() {
        @Override
        public void run() {
            renderPending = false;
            try {
                lock();
            } catch (InterruptedException e) {
                return;
            }
            try {
                drawFrame();
            } finally {
                unlock();
            }
        }
    };

    public Workspace(Looper looper) {
        handler = new Handler(looper);
        replacePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
    }

    public void setCallbacks(WorkspaceCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    /** Margin in view pixels kept around the document when it is fitted in the view. */
    public void setBorderSize(int borderSize) {
        this.borderSize = borderSize;
    }

    public void setToolManager(ToolManager toolManager) {
        this.toolManager = toolManager;
    }

    public void setSurfaceHolder(SurfaceHolder holder) {
        this.holder = holder;
    }

    /** Stops the draw thread and frees the layers. */
    public void release() {
        handler.removeCallbacks(renderTask);
        handler.getLooper().quitSafely();
        lock.lock();
        try {
            recycleLayers();
        } finally {
            lock.unlock();
        }
    }

    public CanvasController getController() {
        return controller;
    }

    /**
     * Allocates the document layers at width x height. Returns 0, -7 when memory runs out and -1
     * for an invalid size.
     */
    public int allocateLayers(int width, int height) {
        if (width <= 0 || height <= 0) {
            return -1;
        }
        lock.lock();
        try {
            recycleLayers();
            try {
                for (int i = 0; i < 4; i++) {
                    layers[i] = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    canvases[i] = new Canvas(layers[i]);
                }
                previewBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            } catch (OutOfMemoryError e) {
                Log.e(TAG, "allocateLayers() -> out of memory for " + width + "x" + height);
                recycleLayers();
                return -7;
            }
            baseLayer = layers[0];
            topLayer = layers[1];
            frameBitmap = layers[2];
            controller.setCanvas(canvases[3], width, height);
        } finally {
            lock.unlock();
        }
        layoutChanged();
        return 0;
    }

    /** The surface (view) size. */
    public void setCanvasSize(int width, int height) {
        lock.lock();
        try {
            controller.setViewSize(width, height, borderSize);
        } finally {
            lock.unlock();
        }
        layoutChanged();
    }

    public boolean isReady() {
        return frameBitmap != null && 0 < controller.getViewWidth() && 0 < controller.getViewHeight();
    }

    public void setBackgroundColor(int color) {
        backgroundColor = color;
        invalidate(null);
    }

    public void setBackgroundDrawable(Drawable drawable) {
        backgroundDrawable = drawable;
        invalidate(null);
    }

    public void setLayerBitmap(int layer, Bitmap bitmap, Rect dst, int flags) {
        setLayerBitmap(layer, bitmap, dst, flags, true);
    }

    public void setLayerBitmap(int layer, Bitmap bitmap, boolean invalidate) {
        setLayerBitmap(layer, bitmap, null, 0, invalidate);
    }

    /**
     * Replaces the layer's pixels with the bitmap (within dst, or the whole layer), or clears the
     * layer when the bitmap is null. Clearing layer 3 also ends a bitmap shown by showBitmap.
     */
    public void setLayerBitmap(int layer, Bitmap bitmap, Rect dst, int flags, boolean invalidate) {
        lock.lock();
        try {
            if (bitmap == null) {
                if (layer == 3) {
                    shownBitmap = null;
                }
                clear(layer, dst, invalidate);
            } else {
                drawBitmap(layer, bitmap, dst, flags, invalidate);
            }
        } finally {
            lock.unlock();
        }
    }

    /** While input is locked a bitmap given to showBitmap stays on screen; unlocking drops it. */
    public void setInputLocked(boolean locked) {
        if (!locked && shownBitmap != null) {
            shownBitmap = null;
            invalidate(null);
        }
    }

    /** Shows a whole composed bitmap in place of the layers, drawn now on the caller's thread. */
    public void showBitmap(Bitmap bitmap, boolean async) {
        lock.lock();
        try {
            shownBitmap = bitmap;
            if (async) {
                invalidate(null);
            } else {
                drawFrame();
            }
        } finally {
            lock.unlock();
        }
    }

    // ------------------------------------------------------------------ lock

    public void lock() throws InterruptedException {
        lock.lockInterruptibly();
    }

    /** Releases one hold; a thread that does not hold the lock (its lock() failed) is ignored. */
    public void unlock() {
        if (lock.isHeldByCurrentThread()) {
            lock.unlock();
        }
    }

    // ------------------------------------------------------------------ viewport

    /** A viewport gesture ended: tools rescale to the new zoom. */
    public void endTransform() {
        if (callbacks != null) {
            callbacks.onCanvasAttached(controller);
        }
        invalidate(null);
    }

    public void zoomAt(float zoom, float focusX, float focusY, boolean animate) {
        controller.zoomAt(zoom, focusX, focusY);
        transformChanged();
    }

    public void scrollBy(float dx, float dy, boolean animate) {
        controller.scrollBy(dx, dy);
        transformChanged();
    }

    /** Back to zoom 1, the document fitted and centred. */
    public void resetZoom() {
        lock.lock();
        try {
            controller.reset();
        } finally {
            lock.unlock();
        }
        transformChanged();
        endTransform();
    }

    /** Maps a view-space event in place into canvas coordinates. */
    public void mapToCanvas(MotionEvent event) {
        controller.matrix.invert(inverse);
        event.transform(inverse);
    }

    // ------------------------------------------------------------------ pixels

    public Bitmap getBitmap() { return frameBitmap; }

    /** Layer 2's canvas. */
    public Canvas getImageCanvas() { return canvases[2]; }

    /** Layer 3's canvas, where strokes and previews are drawn. */
    public Canvas getDrawCanvas() { return canvases[3]; }

    /**
     * A new bitmap holding the layer's pixels in clip (the whole layer when null); the caller
     * recycles it. Null when the clip misses the layer or memory runs out.
     */
    public Bitmap getBitmap(int layer, Rect clip) {
        Bitmap source = layers[layer];
        if (source == null) {
            return null;
        }
        Rect r = new Rect(0, 0, source.getWidth(), source.getHeight());
        if (clip != null && !r.intersect(clip)) {
            return null;
        }
        try {
            Bitmap out = Bitmap.createBitmap(r.width(), r.height(), Bitmap.Config.ARGB_8888);
            new Canvas(out).drawBitmap(source, -r.left, -r.top, null);
            return out;
        } catch (OutOfMemoryError e) {
            Log.e(TAG, "getBitmap() -> out of memory", e);
            return null;
        }
    }

    /** Clears the layer within rect (all of it when null). */
    public void clear(int layer, Rect rect, boolean invalidate) {
        Canvas canvas = canvases[layer];
        if (canvas != null) {
            canvas.save();
            if (rect != null) {
                canvas.clipRect(rect);
            }
            canvas.drawColor(0, PorterDuff.Mode.CLEAR);
            canvas.restore();
        }
        if (invalidate) {
            invalidate(rect);
        }
    }

    /**
     * Draws the bitmap into the layer, stretched to dst (the whole layer when null). Flags 0: the
     * bitmap's pixels, transparent ones too, replace the layer's.
     */
    public void drawBitmap(int layer, Bitmap bitmap, Rect dst, int flags, boolean invalidate) {
        Canvas canvas = canvases[layer];
        if (canvas != null && bitmap != null) {
            canvas.drawBitmap(bitmap, null, dst != null ? dst : new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), replacePaint);
        }
        if (invalidate) {
            invalidate(dst);
        }
    }

    /** Marks the region of layer 3 that holds a finished stroke, to be merged by commitStroke. */
    public void snapshotRegion(Rect rect) {
        strokeRect.set(rect);
    }

    /**
     * Ends a stroke: unless cancelled, the region of the layer marked by snapshotRegion is drawn
     * into layer 2; then the layer is cleared within rect.
     */
    public void commitStroke(int layer, Rect rect, boolean cancelled) {
        if (!cancelled && !strokeRect.isEmpty() && canvases[2] != null) {
            canvases[2].save();
            canvases[2].clipRect(strokeRect);
            canvases[2].drawBitmap(layers[layer], 0, 0, null);
            canvases[2].restore();
        }
        strokeRect.setEmpty();
        clear(layer, rect, true);
    }

    /**
     * Sets out to the square of side strokeWidth (plus a pixel) around (x, y), or adds that square
     * to it, kept inside the document.
     */
    public void updateDirtyRect(Rect out, float x, float y, float strokeWidth, boolean reset) {
        int r = (int) Math.ceil(strokeWidth / 2f) + 1;
        int l = (int) Math.floor(x) - r, t = (int) Math.floor(y) - r;
        int rt = (int) Math.ceil(x) + r, b = (int) Math.ceil(y) + r;
        if (reset || out.isEmpty()) {
            out.set(l, t, rt, b);
        } else {
            out.union(l, t, rt, b);
        }
        if (!out.intersect(controller.bounds)) {
            out.setEmpty();
        }
    }

    // ------------------------------------------------------------------ rendering

    /** Queues a repaint on the draw thread; rect (canvas pixels) may be null for all. */
    public void invalidate(Rect rect) {
        if (!renderPending) {
            renderPending = true;
            handler.post(renderTask);
        }
    }

    /** Draws the view now; the caller holds the lock. */
    private void drawFrame() {
        SurfaceHolder holder = this.holder;
        if (holder == null || !isReady()) {
            return;
        }
        Canvas c = holder.lockCanvas();
        if (c == null) {
            return;
        }
        try {
            c.drawColor(backgroundColor);
            viewRect.set(0, 0, controller.getViewWidth(), controller.getViewHeight());
            if (backgroundDrawable != null) {
                backgroundDrawable.setBounds(viewRect);
                backgroundDrawable.draw(c);
            }
            c.save();
            c.concat(controller.matrix);
            c.clipRect(controller.bounds);
            if (shownBitmap != null) {
                c.drawBitmap(shownBitmap, null, controller.bounds, bitmapPaint);
            } else {
                c.drawBitmap(layers[0], 0, 0, bitmapPaint);
                c.drawBitmap(layers[2], 0, 0, bitmapPaint);
                c.drawBitmap(layers[3], 0, 0, bitmapPaint);
                c.drawBitmap(layers[1], 0, 0, bitmapPaint);
            }
            c.restore();
            if (shownBitmap == null && toolManager != null) {
                toolManager.draw(c, viewRect);
            }
        } finally {
            holder.unlockCanvasAndPost(c);
        }
    }

    private void transformChanged() {
        if (callbacks != null) {
            callbacks.onTransform(controller.getZoom(), controller.getOffset().x, controller.getOffset().y);
        }
        invalidate(null);
    }

    /** Tells the tools about a new document or view size, and reports readiness once. */
    private void layoutChanged() {
        if (callbacks != null && isReady()) {
            if (!readyReported) {
                readyReported = true;
                callbacks.onCanvasReady(controller);
            }
            callbacks.onCanvasAttached(controller);
            callbacks.onTransform(controller.getZoom(), controller.getOffset().x, controller.getOffset().y);
        }
        invalidate(null);
    }

    private void recycleLayers() {
        for (int i = 0; i < 4; i++) {
            if (layers[i] != null) {
                layers[i].recycle();
                layers[i] = null;
                canvases[i] = null;
            }
        }
        if (previewBitmap != null) {
            previewBitmap.recycle();
        }
        baseLayer = topLayer = null;
        frameBitmap = previewBitmap = null;
    }
}
