/*
 * Lets the user move, resize and rotate one Element over the workspace image, using a bounding box
 * with eight resize handles, a rotate handle and two-finger rotation. setTransformObject takes a
 * copy of the draw bitmap as a background overlay, records a history event and draws the element
 * through `matrix` onto the image canvas. onInputEvent then runs a per-gesture state machine in
 * `activeHandle`: it locks the workspace, restores the background, changes `matrix` or the
 * element's bounds, redraws and invalidates a dirty region. Hit tests and handle drawing map the
 * padded element bounds through `matrix` and then the controller's matrix into screen coordinates,
 * while touch deltas are mapped back the other way. The element and both overlays are released
 * when the element is replaced, on deactivate and on reset.
 */
package com.brivivia.video3d.maker.canvas.tool;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.brivivia.video3d.maker.R;
import com.brivivia.video3d.maker.canvas.Workspace;
import com.brivivia.video3d.maker.canvas.helper.AlphaMap;
import com.brivivia.video3d.maker.canvas.helper.BitmapHelper;
import com.brivivia.video3d.maker.canvas.history.HistoryEvent;
import com.brivivia.video3d.maker.canvas.history.ImageHistoryEvent;
import com.brivivia.video3d.maker.canvas.history.LayerHistoryEvent;
import com.brivivia.video3d.maker.canvas.element.Element;
import com.brivivia.video3d.maker.canvas.touch.MotionInfo;

/**
 * Many fields are scratch objects reused between calls; `paddedBounds` in particular is
 * overwritten by hitTestHandle, isInsideBox, getRotateHandlePosition, isVisibleAfterDelta,
 * clampToCanvas and draw, so no caller may hold its value across another of those calls.
 */
public class TransformTool extends Tool
{
    private static final String TAG = "TransformTool";

    /**
     * Outward padding added on every side of the element bounds before the box is drawn,
     * hit-tested or used for the dirty region.
     */
    private final float innerPadding;
    /**
     * Radius of the round handles and half-side of the square ones; also widens the dirty region
     * so handles are fully repainted.
     */
    private final float handleRadius;
    /**
     * Distance from the middle of the top edge to the rotate handle, measured along the box's
     * upward direction.
     */
    private final float rotateOffset;
    /**
     * Largest screen distance at which a touch still counts as hitting a handle.
     */
    private final float touchRadius;
    /**
     * Distance a finger must travel from ACTION_DOWN before a handle is chosen and the element
     * starts to change.
     */
    private final float touchSlop;

    /**
     * When false, draw() shows no box and setTransformObject asks for deactivation straight after
     * placing the element.
     */
    private boolean showBounds;

    /**
     * Null means no active element; onInputEvent then swallows every event and moveBy returns
     * false.
     */
    private Element transformObject;

    /** Matrix used for drawing the active transform object. */
    private Matrix matrix;
    /**
     * Copy of `matrix` taken at the start of a gesture or move; it is the "before" matrix in the
     * history event.
     */
    private Matrix savedMatrix;
    /**
     * Scratch target for inverting the controller's matrix or `matrix` when mapping points back
     * from screen space.
     */
    private Matrix inverseMatrix;

    /**
     * Created on the constructing thread, so posted deactivation requests run on that thread's
     * looper after the current undo or redo returns.
     */
    private Handler handler;
    private RectF scratchBounds;
    private Rect scratchRect;
    private RectF paddedBounds;
    /**
     * Returned by computeDirtyRect; it is the union of the previous and the current region.
     */
    private Rect dirtyRect;
    /**
     * Element bounds captured at the gesture start; the aspect-locked corner drag projects onto
     * this rectangle's diagonal for the whole gesture.
     */
    private RectF startBounds;
    /**
     * ACTION_DOWN point until a handle is chosen; afterwards it is moved to each processed point
     * so every move delta is incremental.
     */
    private PointF touchStart;
    /**
     * Last position of the second finger during a two-finger rotation.
     */
    private PointF secondTouch;
    private Paint strokePaint;
    private Paint clearPaint;

    /**
     * Copy of the draw bitmap taken when the element was set; drawBackground repaints it before
     * each redraw.
     */
    private BitmapHelper bitmapOverlay;
    /**
     * Alpha map built from the same copy; it is attached to every history state this tool pushes.
     */
    private AlphaMap maskOverlay;
    /**
     * When non-null, drawBackground clears this area of the image canvas with `clearPaint`.
     */
    private Path overlayPath;

    /**
     * The eight box handles use 0 to 7 clockwise from top-left, matching the order of points and
     * `hitHandles` in hitTestHandle.
     */
    private final int handleNone = -1;
    private final int handleTopLeft = 0;
    private final int handleTop = 1;
    private final int handleTopRight = 2;
    private final int handleRight = 3;
    private final int handleBottomRight = 4;
    private final int handleBottom = 5;
    private final int handleBottomLeft = 6;
    private final int handleLeft = 7;
    private final int handleMove = 8;
    private final int handleRotate = 9;
    private final int handleMultiRotate = 10;
    /**
     * Finger is down but has not yet travelled past `touchSlop`, so no handle has been chosen.
     */
    private final int handleTouch = 11;
    /**
     * One finger was lifted during a two-finger rotation; a new second finger resumes the
     * rotation.
     */
    private final int handleMultiRelease = 12;
    private int activeHandle = handleNone;

    /**
     * Returned by computeHandleScale, so callers must read both values before calling it again.
     */
    private final float[] resultPoint = new float[2];
    /**
     * Holds the current point (0, 1) and the start point (2, 3) so both are mapped with one
     * mapPoints call.
     */
    private float[] touchBuffer = new float[4];
    /**
     * Default "no flip" result, reset on every move; a successful edge drag replaces it with the
     * array moveEdges returns.
     */
    private boolean[] flipFlags = new boolean[2];

    /**
     * Stores the result of bitmapHelper.copy(), but keeps the given matrix and bounds as
     * references, so later changes to those objects show through this state.
     */
    public static class TransformState
    {
        public BitmapHelper bitmapHelper;
        public Matrix matrix;
        public RectF bounds;

        public TransformState(BitmapHelper bitmapHelper, Matrix matrix, RectF bounds)
        {
            super();

            this.bitmapHelper = bitmapHelper.copy();
            this.matrix = matrix;
            this.bounds = bounds;
        }
    }

    public TransformTool(Context context, Workspace canvasHolder, ToolHost toolHost)
    {
        super(context, canvasHolder, toolHost, 8, "Transform Tool");

        Resources res = context.getResources();
        float lineSize = res.getDimension(R.dimen.selector_line_width);
        innerPadding = res.getDimension(R.dimen.selector_inner_padding);
        handleRadius = res.getDimension(R.dimen.selector_handle_radius);
        rotateOffset = res.getDimension(R.dimen.selector_rotate_handle_offset);
        touchRadius = res.getDimension(R.dimen.selector_touch_radius);
        // Slop in pixels, scaled for the device's density.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        matrix = new Matrix();
        savedMatrix = new Matrix();
        inverseMatrix = new Matrix();
        handler = new Handler();
        scratchBounds = new RectF();
        scratchRect = new Rect();
        paddedBounds = new RectF();
        dirtyRect = new Rect();
        startBounds = new RectF();
        touchStart = new PointF();
        secondTouch = new PointF();

        //-------------------
        // Stroke paint.
        {
            // The style is FILL, so the round and square handles come out filled, while drawLine
            // still strokes with `lineSize` because lines ignore the fill style.
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStyle(Paint.Style.FILL);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setColor(res.getColor(R.color.selector_line_color));
            paint.setStrokeWidth(lineSize);
            strokePaint = paint;
        }

        //--------------------
        // Clear paint.
        {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // CLEAR zeroes every pixel the path covers, leaving that area transparent.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            clearPaint = paint;
        }
    }

    /**
     * Shifts the element by dx, dy in image coordinates and records one history event for each
     * call. It returns false when there is no element or the lock wait is interrupted. Unlike
     * touch moves, it does not call clampToCanvas.
     */
    public boolean moveBy(int dx, int dy)
    {
        //--------------
        // Get a reference to the canvas.
        Workspace canvasEditor = canvasHolder;
        if (transformObject == null)
        {
            return false;
        }

        // The lock is taken in its own try, so the unlock in the finally below is reached only
        // after the lock succeeded.
        try
        {
            canvasEditor.lock();
        }
        catch (InterruptedException e)
        {
            Log.w(TAG, "setTransformObjectOffset() -> acquire lock failed");
            return false;
        }

        try
        {
            // A translation does not change the element's own bounds, so the before and after
            // rectangles in this event are equal.
            startBounds.set(transformObject.getBounds());
            savedMatrix.set(matrix);

            // The background is repainted before the element is drawn at its new position.
            drawBackground();

            matrix.postTranslate(dx, dy);

            LayerHistoryEvent.LayerState s = transformObject.getHistoryState();
            // Copies are stored because `matrix` and `savedMatrix` keep changing after the event
            // is pushed.
            s.setMatrices(new Matrix(savedMatrix), new Matrix(matrix));
            s.setRects(new RectF(startBounds), new RectF(transformObject.getBounds()));
            s.setBitmap(maskOverlay);
            s.setPath(overlayPath);
            pushHistory(s.createEvent());
            drawTransformed(canvasEditor.getImageCanvas());
            canvasEditor.invalidate(computeDirtyRect());
        }
        finally
        {
            canvasEditor.unlock();
        }
        return true;
    }

    /**
     * Places the element with an explicit starting matrix and no overlay path.
     */
    public void setTransformObject(Element transformObject, Matrix matrix, boolean showBounds)
    {
        setTransformObject(transformObject, null, matrix, showBounds);
    }

    /**
     * Places the element with an overlay path; the null matrix makes `matrix.set` reset to
     * identity.
     */
    public void setTransformPath(Element transformObject, Path overlayPath, boolean showBounds)
    {
        setTransformObject(transformObject, overlayPath, null, showBounds);
    }

    /**
     * The element must be non-null, because it is drawn without a check. Both overlays are always
     * rebuilt from the current draw bitmap, even when the same element is set again.
     */
    private void setTransformObject(Element transformObject, Path path, Matrix matrix, boolean showBounds)
    {
        //--------------
        // Get a reference to the canvas.
        Workspace canvasEditor = canvasHolder;
        Canvas drawCanvas = canvasEditor.getDrawCanvas();
        Bitmap drawBitmap = canvasEditor.getBitmap();

        //--------------
        // Release previous transform object.
        if (this.transformObject != null &&
                transformObject != this.transformObject)
        {
            this.transformObject.release();
            this.transformObject = null;
        }

        //--------------
        // Release any existing bitmap overlay.
        if (bitmapOverlay != null)
        {
            bitmapOverlay.release();
            bitmapOverlay = null;
        }

        if (maskOverlay != null)
        {
            maskOverlay.release();
            maskOverlay = null;
        }

        this.showBounds = showBounds;
        this.transformObject = transformObject;
        this.transformObject.draw(canvasHolder.getController().getCanvas());
        // Android's Matrix.set(null) resets to identity, which is the start state for the path
        // variant.
        this.matrix.set(matrix);
        this.overlayPath = path;

        try
        {
            canvasEditor.lock();
            //--------------
            // Make a mutable copy of the draw bitmap.
            Bitmap bitmapCopy = drawBitmap.copy(drawBitmap.getConfig(), true);
            if (bitmapCopy != null)
            {
                bitmapOverlay = BitmapHelper.obtain(bitmapCopy);
                // Both overlays come from the same snapshot, so the repainted background and the
                // recorded alpha map agree.
                maskOverlay = AlphaMap.fromBitmap(bitmapCopy);

                drawBackground();
                LayerHistoryEvent.LayerState s = this.transformObject.getHistoryState();
                // There is no earlier transform for a newly placed element, so its before matrix
                // and rectangle are null.
                s.setMatrices(null, new Matrix(this.matrix));
                s.setRects(null, new RectF(transformObject.getBounds()));
                s.setBitmap(maskOverlay);
                s.setPath(path);
                pushHistory(s.createEvent());
                // The element is committed to the image canvas below, so the temporary draw layer
                // is emptied.
                drawCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

                drawTransformed(canvasEditor.getImageCanvas());
                canvasEditor.invalidate(computeDirtyRect());
            }
            else
            {
                Log.e(TAG, "setTransformObject() -> Unable to make a draw bitmap copy!");
            }
        }
        catch (InterruptedException e)
        {
            Log.w(TAG, "setTransformObject() -> acquire lock failed");
        }
        finally
        {
            canvasEditor.unlock();
        }

        //-----------------
        // If bounds not to be shown, deactivate now.
        if (!showBounds)
        {
            requestDeactivate();
        }
    }

    public Element getTransformObject()
    {
        return transformObject;
    }

    public Matrix getMatrix()
    {
        // Returns the live matrix, not a copy; changes made by the caller affect the next draw.
        return matrix;
    }

    /**
     * Takes a screen point and picks the nearest of the eight box handles lying closer than
     * `touchRadius` + 1. The rotate handle replaces it if it is closer still, and Move is the
     * fallback when the point is inside the box. Example: corner at 10 px and rotate handle at 8
     * px gives Rotate; both farther than the radius and the point inside the box gives Move.
     */
    private int hitTestHandle(float x, float y)
    {
        //--------------
        // Walk a list of handles and determine if any one of them has been hit.
        final int[] hitHandles = {
                handleTopLeft, handleTop, handleTopRight, handleRight,
                handleBottomRight, handleBottom, handleBottomLeft, handleLeft };

        RectF bounds = paddedBounds;
        bounds.set(transformObject.getBounds());
        bounds.inset(-innerPadding, -innerPadding);

        // Corners and edge midpoints in clockwise order, so pair i/2 lines up with `hitHandles[i /
        // 2]`.
        final float[] points = new float[] {
                bounds.left, bounds.top, bounds.centerX(), bounds.top,
                bounds.right, bounds.top, bounds.right, bounds.centerY(),
                bounds.right, bounds.bottom, bounds.centerX(), bounds.bottom,
                bounds.left, bounds.bottom, bounds.left, bounds.centerY() };

        // Element space to image space through `matrix`, then to screen space through the
        // controller's matrix.
        matrix.mapPoints(points);
        canvasHolder.getController().matrix.mapPoints(points);
        int hitHandle = handleNone;
        float closestDist = touchRadius + 1;
        for (int i = 0; i < points.length; i += 2)
        {
            float dx = points[i] - x;
            float dy = points[i + 1] - y;
            float currentDist = (float)Math.abs(Math.sqrt(dx * dx + dy * dy));
            if (currentDist < closestDist)
            {
                hitHandle = hitHandles[i / 2];
                closestDist = currentDist;
            }
        }

        //--------------
        // Is the rotate handle hit?
        float[] rh = getRotateHandlePosition();
        float dx = rh[0] - x;
        float dy = rh[1] - y;
        float dist = (float)Math.abs(Math.sqrt(dx * dx + dy * dy));
        if (dist < closestDist)
        {
            hitHandle = handleRotate;
        }

        //--------------
        // If no handle hit, see if we hit the transform object.
        if (hitHandle == handleNone && isInsideBox(x, y))
        {
            hitHandle = handleMove;
        }

        return hitHandle;
    }

    /**
     * Maps the padded box's corners to screen space and tests the point against the parallelogram
     * spanned by the top edge u and the left edge v. The point counts as inside when its dot
     * product with each edge lies strictly between 0 and that edge's squared length, so rotation
     * and skew are handled and points on the edge count as outside.
     */
    private boolean isInsideBox(float x, float y)
    {
        //--------------
        // Build an array of map points starting with the outer bound points.
        RectF bounds = paddedBounds;
        bounds.set(transformObject.getBounds());
        bounds.inset(-innerPadding, -innerPadding);

        final float[] points = new float[] {
                bounds.left, bounds.top, bounds.right, bounds.top,
                bounds.left, bounds.bottom, bounds.right, bounds.bottom };

        //--------------
        // Map points.
        matrix.mapPoints(points);
        canvasHolder.getController().matrix.mapPoints(points);

        //--------------
        // Do hit testing.
        float originX = x - points[0];
        float originY = y - points[1];
        float uX = points[2] - points[0];
        float uY = points[3] - points[1];
        float vX = points[4] - points[0];
        float vY = points[5] - points[1];

        float udotv = uX * originX + uY * originY;
        float vdotv = vX * originX + vY * originY;

        return (0 < udotv) && (udotv < uX * uX + uY * uY) &&
                (0 < vdotv) && (vdotv < vX * vX + vY * vY);
    }

    /**
     * Builds the screen-space padded box, widens it to take in the rotate handle and the handle
     * radius, and maps it back into image coordinates. `scratchRect` still holds the previous
     * result, so the returned rectangle also covers the area the element just left. mapRect gives
     * the axis-aligned box of a rotated rectangle, so the region can be larger than the element.
     */
    private Rect computeDirtyRect()
    {
        Rect dirty = dirtyRect;
        Rect cull = scratchRect;
        dirty.set(cull);
        scratchBounds.set(transformObject.getBounds());
        scratchBounds.inset(-innerPadding, -innerPadding);
        matrix.mapRect(scratchBounds);
        canvasHolder.getController().matrix.mapRect(scratchBounds);
        float[] points = getRotateHandlePosition();
        scratchBounds.union(points[0], points[1]);
        scratchBounds.inset(-handleRadius, -handleRadius);

        canvasHolder.getController().matrix.invert(inverseMatrix);
        inverseMatrix.mapRect(scratchBounds);
        scratchBounds.roundOut(cull);
        dirty.union(cull);
        return dirty;
    }

    /**
     * The four arguments are deltas added to each edge in element-local space. It returns true
     * when the shifted bounds, mapped through `matrix`, still overlap the controller's bounds;
     * touching edges count as overlap. An edge drag is skipped when this returns false.
     */
    private boolean isVisibleAfterDelta(float left, float top, float right, float bottom)
    {
        //--------------
        // Get a temporary rect.
        RectF bounds = paddedBounds;

        //--------------
        // Apply the delta to the transform bounds.
        bounds.set(transformObject.getBounds());
        bounds.left += left;
        bounds.top += top;
        bounds.right += right;
        bounds.bottom += bottom;

        //--------------
        // Map to canvas coordinates and check to see if it is still on canvas.
        matrix.mapRect(bounds);
        Rect canvasRect = canvasHolder.getController().bounds;
        return bounds.right >= canvasRect.left &&
                bounds.left <= canvasRect.right &&
                bounds.bottom >= canvasRect.top &&
                bounds.top <= canvasRect.bottom;
    }

    /**
     * Runs after every touch move. If the element's image-space box lies wholly beyond one side of
     * the canvas, it translates by just enough to make the nearest edge touch that side. Example:
     * canvas left 0 and box right -30 gives postTranslate(30, 0). A box that still overlaps is
     * left alone.
     */
    private void clampToCanvas()
    {
        RectF bounds = paddedBounds;
        matrix.mapRect(bounds, transformObject.getBounds());
        Rect canvasRect = canvasHolder.getController().bounds;

        // Pull the transform back when it lies entirely off the canvas.
        if (bounds.right < canvasRect.left)
        {
            matrix.postTranslate(canvasRect.left - bounds.right, 0);
        }
        else if (bounds.left > canvasRect.right)
        {
            matrix.postTranslate(canvasRect.right - bounds.left, 0);
        }

        if (bounds.bottom < canvasRect.top)
        {
            matrix.postTranslate(0, canvasRect.top - bounds.bottom);
        }
        else if (bounds.top > canvasRect.bottom)
        {
            matrix.postTranslate(0, canvasRect.bottom - bounds.top);
        }
    }

    /**
     * Used only for corner handles on aspect-locked elements. It projects the current and previous
     * points onto the line through the dragged corner of `startBounds` along its diagonal
     * (direction rect_a, rect_b), and returns the difference of the two projections. Edge handles
     * get (0, 0).
     */
    private float[] computeHandleScale(int handle, float cur_x, float cur_y, float prev_x, float prev_y)
    {
        float rect_a = 0, rect_b = 0, anchor_x = 0, anchor_y = 0;
        float[] result = resultPoint;

        //--------------
        // Determine the rect_a, rect_b and anchors from the handle.
        if (handle == handleTopLeft)
        {
            rect_a = startBounds.width();
            rect_b = startBounds.height();

            anchor_x = startBounds.left;
            anchor_y = startBounds.top;
        }
        else if (handle == handleTopRight)
        {
            rect_a = -startBounds.width();
            rect_b = startBounds.height();

            anchor_x = startBounds.right;
            anchor_y = startBounds.top;
        }
        else if (handle == handleBottomLeft)
        {
            rect_a = startBounds.width();
            rect_b = -startBounds.height();

            anchor_x = startBounds.left;
            anchor_y = startBounds.bottom;
        }
        else if (handle == handleBottomRight)
        {
            rect_a = -startBounds.width();
            rect_b = -startBounds.height();

            anchor_x = startBounds.right;
            anchor_y = startBounds.bottom;
        }
        else
        {
            result[0] = 0;
            result[1] = 0;
            return result;
        }
        //-------------
        // Calculate the distance from the anchor corner of the rect to the touch point.
        float delta_x = cur_x - anchor_x;
        float delta_y = cur_y - anchor_y;

        //-------------
        // Calculate the distance from the anchor corner of the rect to the prev point.
        float delta_prev_x = prev_x - anchor_x;
        float delta_prev_y = prev_y - anchor_y;

        // The numerator is the cross product with the diagonal, so a is the signed offset from the
        // diagonal in units of its length squared; subtracting a times the perpendicular (rect_b,
        // -rect_a) removes that offset.
        float a = (float)((delta_x * rect_b - delta_y * rect_a) / (Math.pow(rect_b, 2.0) + Math.pow(rect_a, 2.0)));
        float b = (float)((delta_prev_x * rect_b - delta_prev_y * rect_a) / (Math.pow(rect_b, 2.0) + Math.pow(rect_a, 2.0)));

        result[0] = cur_x - a * rect_b - (prev_x - rect_b * b);
        result[1] = a * rect_a + cur_y - (b * rect_a + prev_y);
        return result;
    }

    /**
     * Returns a new screen-space point: the middle of the top edge moved `rotateOffset` along the
     * direction from the bottom-left to the top-left corner, so the handle sits outside the top
     * edge and follows rotation. Example: unrotated, the angle is atan2(-h, 0) = -π/2, which puts
     * it `rotateOffset` straight above.
     */
    private float[] getRotateHandlePosition()
    {
        RectF bounds = paddedBounds;
        bounds.set(transformObject.getBounds());
        bounds.inset(-innerPadding, -innerPadding);

        final float[] points = new float[] {
                bounds.left, bounds.top,
                bounds.right, bounds.top,
                bounds.left, bounds.bottom };

        matrix.mapPoints(points);

        canvasHolder.getController().matrix.mapPoints(points);

        float rotation = (float)Math.atan2(points[1] - points[5], points[0] - points[4]);

        return new float[] {
                (float)((points[0] + points[2]) / 2 + rotateOffset * Math.cos(rotation)),
                (float)((points[1] + points[3]) / 2 + rotateOffset * Math.sin(rotation)) };
    }

    /**
     * The rotation is in degrees about the handle's centre, so square handles line up with the box
     * edges; save and restore keep it from affecting later drawing.
     */
    private void drawHandle(Canvas canvas, float cx, float cy, float rotation, boolean round)
    {
        canvas.save();
        canvas.rotate(rotation, cx, cy);
        if (round)
        {
            canvas.drawCircle(cx, cy, handleRadius, strokePaint);
        }
        else
        {
            canvas.drawRect(cx - handleRadius, cy - handleRadius,
                    cx + handleRadius, cy + handleRadius, strokePaint);
        }
        canvas.restore();
    }

    /**
     * All setup happens in setTransformObject, so activation needs no work.
     */
    @Override
    public void onActivate()
    {
    }

    /**
     * setMatrix replaces the canvas matrix instead of concatenating it, so the element is drawn
     * through `matrix` alone; restore puts back the previous matrix.
     */
    private void drawTransformed(Canvas canvas)
    {
        canvas.save();
        canvas.setMatrix(matrix);

        if (transformObject != null)
        {
            transformObject.draw(canvas);
        }

        canvas.restore();
    }

    /**
     * Repaints the saved overlay bitmap, then clears the overlay path on the image canvas; each
     * step is skipped when its field is null.
     */
    private void drawBackground()
    {
        Workspace canvasEditor = canvasHolder;

        if (bitmapOverlay != null)
        {
            canvasEditor.drawBitmap(2, bitmapOverlay.getBitmap(), null, 0, false);
        }

        if (overlayPath != null)
        {
            canvasEditor.getImageCanvas().drawPath(overlayPath, clearPaint);
        }
    }

    /**
     * The event must be an ImageHistoryEvent, or the cast throws. If the event carries both a
     * matrix and a rectangle, they become the live transform, and the element must then be
     * non-null. Otherwise deactivation is posted to run after this call. It always returns true,
     * so the caller does not undo the event again.
     */
    @Override
    public boolean onUndo(Workspace canvasHolder, HistoryEvent event)
    {
        ImageHistoryEvent historyEvent = (ImageHistoryEvent)event;

        historyEvent.performUndo(canvasHolder);
        Canvas drawCanvas = canvasHolder.getDrawCanvas();
        drawCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        final Matrix transformMatrix = historyEvent.getMatrix();
        final RectF transformBounds = historyEvent.getRect();
        if (transformMatrix != null && transformBounds != null)
        {
            //--------------
            // Apply matrix state.
            if (transformMatrix != null)
            {
                matrix.set(transformMatrix);
            }

            //--------------
            // Apply rectangle bounds state.
            if (transformBounds != null)
            {
                transformObject.setBounds(transformBounds);
            }
        }
        else
        {
            //--------------
            // Ask to be deactivated.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    requestDeactivate();
                }
            });
        }

        //--------------
        // We've handled the undo no need for calling tool to do it.
        return true;
    }

    /**
     * Mirrors onUndo but reads the event's inverse matrix and clip rectangle; when either is null,
     * deactivation is posted instead.
     */
    @Override
    public boolean onRedo(Workspace canvasHolder, HistoryEvent event)
    {
        ImageHistoryEvent historyEvent = (ImageHistoryEvent)event;
        historyEvent.performRedo(canvasHolder);
        Canvas drawCanvas = canvasHolder.getDrawCanvas();
        drawCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        Matrix inverseMatrix = historyEvent.getInverseMatrix();
        RectF clipRect = historyEvent.getClipRect();
        if (inverseMatrix != null && clipRect != null)
        {
            if (inverseMatrix != null)
            {
                matrix.set(inverseMatrix);
            }

            if (clipRect != null)
            {
                transformObject.setBounds(clipRect);
            }
        }
        else
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    requestDeactivate();
                }
            });
        }

        return true;
    }

    /**
     * Empties the draw layer, releases the element and both overlays under the lock, and
     * invalidates with null.
     */
    @Override
    public void onDeactivate()
    {
        Workspace canvasEditor = canvasHolder;
        Canvas drawCanvas = canvasEditor.getDrawCanvas();

        //--------------
        // Normal deactivate.
        try
        {
            canvasEditor.lock();
            drawCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            if (transformObject != null)
            {
                transformObject.release();
                transformObject = null;
            }

            if (bitmapOverlay != null)
            {
                bitmapOverlay.release();
                bitmapOverlay = null;
            }

            if (maskOverlay != null)
            {
                maskOverlay.release();
                maskOverlay = null;
            }

            canvasEditor.invalidate(null);
        }
        catch (InterruptedException e)
        {
            Log.w(TAG, "onInactive() -> acquire lock failed");
            return;
        }
        finally
        {
            canvasEditor.unlock();
        }
    }

    /**
     * Does the same cleanup as onDeactivate, then asks for deactivation after the lock is
     * released.
     */
    @Override
    protected void onReset()
    {
        Workspace canvasEditor = canvasHolder;
        Canvas drawCanvas = canvasEditor.getDrawCanvas();

        try
        {
            canvasEditor.lock();
            drawCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            if (transformObject != null)
            {
                transformObject.release();
                transformObject = null;
            }

            if (bitmapOverlay != null)
            {
                bitmapOverlay.release();
                bitmapOverlay = null;
            }

            if (maskOverlay != null)
            {
                maskOverlay.release();
                maskOverlay = null;
            }

            canvasEditor.invalidate(null);
        }
        catch (InterruptedException e)
        {
            Log.w(TAG, "onReset() -> acquire lock failed");
        }
        finally
        {
            canvasEditor.unlock();
        }

        requestDeactivate();
    }

    /**
     * Draws in screen space: four lines join the mapped corners so the outline follows rotation
     * and skew. Corners and the rotate handle are round, edge midpoints are square, and a line
     * links the top midpoint to the rotate handle.
     */
    @Override
    public void draw(Canvas canvas, Rect cull)
    {
        if (!showBounds)
        {
            return;
        }
        if (transformObject != null)
        {
            RectF bounds = paddedBounds;
            bounds.set(transformObject.getBounds());
            bounds.inset(-innerPadding, -innerPadding);

            final float[] points = new float[] {
                    bounds.left, bounds.top, bounds.right, bounds.top,
                    bounds.left, bounds.bottom, bounds.right, bounds.bottom };

            matrix.mapPoints(points);

            canvasHolder.getController().matrix.mapPoints(points);

            //Draw the transformed bounds.
            canvas.drawLine(points[0], points[1], points[2], points[3], strokePaint);
            canvas.drawLine(points[4], points[5], points[6], points[7], strokePaint);
            canvas.drawLine(points[0], points[1], points[4], points[5], strokePaint);
            canvas.drawLine(points[2], points[3], points[6], points[7], strokePaint);

            // Angle of the left edge from bottom to top in degrees; unrotated it is atan2(-h, 0) =
            // -90, and a square turned by -90 looks the same.
            float rotation = (float)Math.toDegrees(Math.atan2(points[1] - points[5], points[0] - points[4]));

            float midTopX = (points[0] + points[2]) / 2;
            float midTopY = (points[1] + points[3]) / 2;

            drawHandle(canvas, points[0], points[1], rotation, true);
            drawHandle(canvas, points[2], points[3], rotation, true);
            drawHandle(canvas, points[4], points[5], rotation, true);
            drawHandle(canvas, points[6], points[7], rotation, true);
            drawHandle(canvas, midTopX, midTopY, rotation, false);
            drawHandle(canvas, (points[4] + points[6]) / 2, (points[5] + points[7]) / 2, rotation, false);
            drawHandle(canvas, (points[0] + points[4]) / 2, (points[1] + points[5]) / 2, rotation, false);
            drawHandle(canvas, (points[2] + points[6]) / 2, (points[3] + points[7]) / 2, rotation, false);

            float[] rh = getRotateHandlePosition();

            drawHandle(canvas, rh[0], rh[1], rotation, true);
            canvas.drawLine(midTopX, midTopY, rh[0], rh[1], strokePaint);
        }
    }

    /**
     * Always returns true except when the lock wait is interrupted, so events are consumed even
     * without an element. Pointer 0 gives the current point for every action.
     */
    @Override
    public boolean onInputEvent(MotionInfo info)
    {
        //--------------
        // No transform object exists yet. Swallow the event.
        if (transformObject == null)
        {
            return true;
        }

        Canvas drawCanvas = canvasHolder.getDrawCanvas();
        int action = info.getAction();
        boolean hide = false;

        float currentX = info.event.getX(0);
        float currentY = info.event.getY(0);

        try
        {
            canvasHolder.lock();
        }
        catch (InterruptedException e)
        {
            Log.w(TAG, "onInputEvent() -> acquire lock failed");
            return false;
        }

        try
        {
            switch (action)
            {
                // The handle is not chosen yet; it is chosen on the first move past the slop. The
                // before state and the background are captured here.
                case MotionEvent.ACTION_DOWN:
                {
                    //--------------
                    // Set the active handle to touch event.
                    activeHandle = handleTouch;
                    touchStart.set(currentX, currentY);
                    startBounds.set(transformObject.getBounds());
                    savedMatrix.set(matrix);

                    drawBackground();
                }
                break;

                case MotionEvent.ACTION_POINTER_DOWN:
                {
                    // The newest pointer is taken as the second finger.
                    float secondX = info.event.getX(info.event.getPointerCount() - 1);
                    float secondY = info.event.getY(info.event.getPointerCount() - 1);

                    //--------------
                    // If a touch event, check where second touch down is.
                    if ((activeHandle == handleTouch && (isInsideBox(currentX, currentY) || isInsideBox(secondX, secondY))) ||
                            activeHandle == handleMultiRelease) {
                        requestCancelGestures();
                        activeHandle = handleMultiRotate;

                        secondTouch.set(secondX, secondY);
                    }
                }
                break;

                case MotionEvent.ACTION_POINTER_UP:
                {
                    //--------------
                    // If a two-finger rotation, mark one finger lifted.
                    if (activeHandle == handleMultiRotate) {
                        activeHandle = handleMultiRelease;
                    }
                }
                break;

                case MotionEvent.ACTION_UP:
                {
                    //--------------
                    // A tap released outside the object hides the tool.
                    if (activeHandle == handleTouch && !isInsideBox(currentX, currentY))
                    {
                        hide = true;
                    }
                    else
                    {
                        LayerHistoryEvent.LayerState s = transformObject.getHistoryState();
                        s.setMatrices(new Matrix(savedMatrix), new Matrix(matrix));
                        s.setRects(new RectF(startBounds), new RectF(transformObject.getBounds()));
                        s.setBitmap(maskOverlay);
                        s.setPath(overlayPath);
                        pushHistory(s.createEvent());
                    }
                    //--------------
                    // Reset the active handle on the event up.
                    activeHandle = handleNone;
                }
                break;

                case MotionEvent.ACTION_MOVE:
                {
                    float dx = 0, dy = 0;
                    final float[] previous = touchBuffer;
                    // Stays all-false unless an edge case below replaces it.
                    boolean[] flipState = flipFlags;
                    flipState[0] = false;
                    flipState[1] = false;

                    if (activeHandle == handleTouch)
                    {
                        //--------------
                        // Calculate the delta between current touch and start touch (last move).
                        dx = currentX - touchStart.x;
                        dy = currentY - touchStart.y;

                        float touchDistance = (float)Math.abs(Math.sqrt(dx * dx + dy * dy));

                        //--------------
                        // Touch slop limits the movement until user has moved a determined amount outside
                        // of the initial ACTION_DOWN point.
                        if (touchDistance > touchSlop)
                        {
                            // The hit test uses the DOWN point, not the current one, so the handle
                            // under the first contact is grabbed.
                            activeHandle = hitTestHandle(touchStart.x, touchStart.y);
                            if (activeHandle != handleNone)
                            {
                                requestCancelGestures();
                            }

                            //--------------
                            // Move the touch start touchSlop distance towards the current point
                            // so the object doesn't jump.
                            float angle = (float)Math.atan2(dy, dx);
                            // Example: slop 8 and a move of (30, 0) shifts `touchStart` by 8, so
                            // the first delta computed below is 22 instead of 30 and the element
                            // does not jump.
                            touchStart.offset((float)(touchSlop * Math.cos(angle)), (float)(touchSlop * Math.sin(angle)));

                            //--------------
                            // Reset the delta to zero.
                            dx = dy = 0;
                        }
                    }

                    // Runs in the same event in which the slop was passed, so that first move is
                    // not lost.
                    if (activeHandle != handleTouch && activeHandle != handleNone)
                    {
                        //--------------
                        // Map the touch points into canvas coordinates.
                        previous[0] = currentX;
                        previous[1] = currentY;
                        previous[2] = touchStart.x;
                        previous[3] = touchStart.y;

                        canvasHolder.getController().matrix.invert(inverseMatrix);
                        // Screen coordinates to image coordinates for both points.
                        inverseMatrix.mapPoints(previous);

                        //--------------
                        // If movement is not for the object, calculate relative to the untransformed matrix.
                        if (activeHandle != handleMove)
                        {
                            matrix.invert(inverseMatrix);
                            inverseMatrix.mapPoints(previous);
                        }

                        // keepsAspectRatio selects aspect-keeping corner scaling. Otherwise corners move
                        // freely.
                        if (transformObject.keepsAspectRatio() &&
                                (activeHandle == handleTopLeft || activeHandle == handleTopRight ||
                                        activeHandle == handleBottomLeft || activeHandle == handleBottomRight))
                        {
                            //--------------
                            // Project the movement onto the diagonal of the start bounds.
                            float[] ds = computeHandleScale(activeHandle, previous[0], previous[1], previous[2], previous[3]);
                            dx = ds[0];
                            dy = ds[1];
                        }
                        else
                        {
                            dx = previous[0] - previous[2];
                            dy = previous[1] - previous[3];
                        }
                    }

                    // Each edge case applies its delta only if the element stays on the canvas
                    // afterwards. Each corner passes the sum of the values its two neighbouring
                    // edge cases pass, for example 4096 + 256 = 4352.
                    switch (activeHandle)
                    {
                        //--------------
                        // Scale.
                        case handleTopLeft:
                        {
                            if (isVisibleAfterDelta(dx, dy, 0, 0))
                            {
                                // The returned pair is applied below as horizontal and vertical
                                // mirroring.
                                flipState = transformObject.moveEdges(4352, dx, dy);
                            }
                        }
                        break;

                        case handleTop:
                        {
                            if (isVisibleAfterDelta(0, dy, 0, 0))
                            {
                                flipState = transformObject.moveEdges(256, 0, dy);
                            }
                        }
                        break;

                        case handleTopRight:
                        {
                            if (isVisibleAfterDelta(0, dy, dx, 0))
                            {
                                flipState = transformObject.moveEdges(272, dx, dy);
                            }
                        }
                        break;

                        case handleRight:
                        {
                            if (isVisibleAfterDelta(0, 0, dx, 0))
                            {
                                flipState = transformObject.moveEdges(16, dx, 0);
                            }
                        }
                        break;

                        case handleBottomRight:
                        {
                            if (isVisibleAfterDelta(0, 0, dx, dy))
                            {
                                flipState = transformObject.moveEdges(17, dx, dy);
                            }
                        }
                        break;

                        case handleBottom:
                        {
                            if (isVisibleAfterDelta(0, 0, 0, dy))
                            {
                                flipState = transformObject.moveEdges(1, 0, dy);
                            }
                        }
                        break;

                        case handleBottomLeft:
                        {
                            if (isVisibleAfterDelta(dx, 0, 0, dy))
                            {
                                flipState = transformObject.moveEdges(4097, dx, dy);
                            }
                        }
                        break;

                        case handleLeft:
                        {
                            if (isVisibleAfterDelta(dx, 0, 0, 0))
                            {
                                flipState = transformObject.moveEdges(4096, dx, 0);
                            }
                        }
                        break;

                        //--------------
                        // Move.
                        case handleMove:
                        {
                            matrix.postTranslate(dx, dy);
                        }
                        break;

                        //--------------
                        // Rotate.
                        case handleRotate:
                        {
                            // Angle between the previous and the current touch, seen from the
                            // centre of the element's screen-space box. Example: centre (100,100),
                            // previous (200,100) and current (100,200) give 90 degrees. The pivot
                            // is then recomputed in image space, the space postRotate works in.
                            RectF objBounds = paddedBounds;
                            matrix.mapRect(objBounds, transformObject.getBounds());
                            canvasHolder.getController().matrix.mapRect(objBounds);

                            float startDx = touchStart.x - objBounds.centerX();
                            float startDy = touchStart.y - objBounds.centerY();
                            float rotation = (float) Math.toDegrees(Math.atan2(currentY - objBounds.centerY(), currentX - objBounds.centerX())
                                    - Math.atan2(startDy, startDx));

                            matrix.mapRect(objBounds, transformObject.getBounds());
                            matrix.postRotate(rotation, objBounds.centerX(), objBounds.centerY());
                        }
                        break;

                        //--------------
                        // Rotate with multi-touch around the object's center.
                        case handleMultiRotate:
                        {
                            RectF objBounds = paddedBounds;
                            matrix.mapRect(objBounds, transformObject.getBounds());

                            float secondX = info.event.getX(info.event.getPointerCount() - 1);
                            float secondY = info.event.getY(info.event.getPointerCount() - 1);

                            // The offset from the midpoint to the first finger is half of first
                            // minus second, so this is the angle of the line from the second
                            // finger to the first, before and now.
                            float startDx = touchStart.x - (secondTouch.x + touchStart.x) / 2;
                            float startDy = touchStart.y - (secondTouch.y + touchStart.y) / 2;
                            float rotation = (float) Math.toDegrees(Math.atan2(currentY - (secondY + currentY) / 2,
                                    currentX - (secondX + currentX) / 2) - Math.atan2(startDy, startDx));
                            matrix.postRotate(rotation, objBounds.centerX(), objBounds.centerY());

                            // Saved so the next move measures only the new rotation, as
                            // `touchStart` is also updated below.
                            secondTouch.set(secondX, secondY);
                        }
                        break;
                    }
                    //--------------
                    // Keep the object on the canvas.
                    clampToCanvas();

                    if (flipState[0] || flipState[1])
                    {
                        // preScale mirrors in element-local space about the centre of the
                        // element's own bounds, before the existing transform.
                        matrix.preScale(flipState[0] ? -1 : 1, flipState[1] ? -1 : 1,
                                transformObject.getBounds().centerX(),
                                transformObject.getBounds().centerY());
                    }

                    //--------------
                    // Only update the touch start position once past the touch slop.
                    if (activeHandle != handleTouch)
                    {
                        touchStart.set(currentX, currentY);
                    }
                }
                break;
            }

            // The draw layer is emptied on every event so only the latest position shows.
            drawCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

            //--------------
            // Only draw to the real canvas when the finger is up.
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
            {
                drawTransformed(canvasHolder.getImageCanvas());
            }
            else
            {
                drawTransformed(drawCanvas);
            }

            //--------------
            // Inform canvas of the pending changes.
            canvasHolder.invalidate(computeDirtyRect());
        }
        finally
        {
            canvasHolder.unlock();
        }

        // Deactivation is requested only after the lock has been released.
        if (hide)
        {
            requestDeactivate();
        }

        return true;
    }
}
