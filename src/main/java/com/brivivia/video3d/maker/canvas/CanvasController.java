package com.brivivia.video3d.maker.canvas;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * The viewport of a Workspace: document size, surface size, zoom and pan. A canvas point (x, y)
 * shows at view point (x * scale + offset.x, y * scale + offset.y). A zoom of 1 fits the whole
 * document in the view, inside the border.
 */
public class CanvasController {

    /** Canvas to view mapping. */
    public final Matrix matrix = new Matrix();
    /** The document area in canvas pixels. */
    public final Rect bounds = new Rect();

    private final RectF viewBounds = new RectF();
    private final PointF offset = new PointF();
    private Canvas canvas;
    private int viewWidth;
    private int viewHeight;
    private int border;
    private float fitScale = 1f;
    private float zoom = 1f;
    private boolean overPanDisabled;

    public float getScale() {
        return fitScale * zoom;
    }

    public float getZoom() {
        return zoom;
    }

    public PointF getOffset() {
        return offset;
    }

    public int getCanvasWidth() {
        return bounds.width();
    }

    public int getCanvasHeight() {
        return bounds.height();
    }

    public int getViewWidth() {
        return viewWidth;
    }

    public int getViewHeight() {
        return viewHeight;
    }

    /** The view area, in view pixels. */
    public RectF getBounds() {
        return viewBounds;
    }

    /** The preview (layer 3) canvas, in canvas pixels. */
    public Canvas getCanvas() {
        return canvas;
    }

    public void setOverPanDisabled(boolean overPanDisabled) {
        this.overPanDisabled = overPanDisabled;
        clampOffset();
        update();
    }

    void setCanvas(Canvas canvas, int width, int height) {
        this.canvas = canvas;
        bounds.set(0, 0, width, height);
        reset();
    }

    void setViewSize(int width, int height, int border) {
        viewWidth = width;
        viewHeight = height;
        this.border = border;
        viewBounds.set(0, 0, width, height);
        reset();
    }

    /** Fits the document in the view, centred, at zoom 1. */
    void reset() {
        zoom = 1f;
        if (bounds.isEmpty() || viewWidth <= 2 * border || viewHeight <= 2 * border) {
            fitScale = 1f;
        } else {
            fitScale = Math.min((viewWidth - 2f * border) / bounds.width(), (viewHeight - 2f * border) / bounds.height());
        }
        offset.set((viewWidth - bounds.width() * fitScale) / 2f, (viewHeight - bounds.height() * fitScale) / 2f);
        update();
    }

    /** Sets the zoom keeping the canvas point under (fx, fy) in place. */
    void zoomAt(float zoom, float fx, float fy) {
        float oldScale = getScale();
        this.zoom = Math.max(0.25f, Math.min(zoom, 10f));
        float ratio = getScale() / oldScale;
        offset.set(fx - (fx - offset.x) * ratio, fy - (fy - offset.y) * ratio);
        clampOffset();
        update();
    }

    void scrollBy(float dx, float dy) {
        offset.offset(dx, dy);
        clampOffset();
        update();
    }

    /** With over-pan disabled the document may not leave the view: it is centred when smaller. */
    private void clampOffset() {
        if (!overPanDisabled) {
            return;
        }
        float w = bounds.width() * getScale();
        float h = bounds.height() * getScale();
        offset.x = w <= viewWidth ? (viewWidth - w) / 2f : Math.max(viewWidth - w, Math.min(offset.x, 0f));
        offset.y = h <= viewHeight ? (viewHeight - h) / 2f : Math.max(viewHeight - h, Math.min(offset.y, 0f));
    }

    private void update() {
        matrix.setScale(getScale(), getScale());
        matrix.postTranslate(offset.x, offset.y);
    }
}
