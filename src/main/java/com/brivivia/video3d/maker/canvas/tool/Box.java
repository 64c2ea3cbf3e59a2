/*
 * Keeps a rectangle in its own space plus a matrix that places it on the canvas; viewMatrix adds
 * the controller matrix to reach view space. A touch down picks a handle or the interior, later
 * moves drag it, and up or cancel ends the drag. A move changes the matrix, a turn pre-rotates it
 * about the box centre, and a resize grows bounds.right or bounds.bottom. After each drag step the
 * listener gets the flags of what changed. Drawing and hit tests work in view coordinates.
 */
package com.brivivia.video3d.maker.canvas.tool;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.brivivia.video3d.maker.R;
import com.brivivia.video3d.maker.canvas.Workspace;
import com.brivivia.video3d.maker.canvas.touch.MotionInfo;

/**
 * The text tool's frame. Bounds are in the box's own space and the matrix maps them onto the
 * canvas. Dragging inside moves it, the right, bottom and corner handles resize it and the handle
 * above the top edge rotates it. Touches come in view coordinates.
 */
public class Box {

    /** Listener flags: the box moved or turned, its width changed, its height changed. */
    static final int FLAG_MOVED = 1, FLAG_WIDTH = 65536, FLAG_HEIGHT = 16777216;

    /**
     * RIGHT to ROTATE follow the order of the point pairs in handles(), so pair n maps to RIGHT +
     * n.
     */
    private static final int NONE = -1, MOVE = 0, RIGHT = 1, BOTTOM = 2, CORNER = 3, ROTATE = 4;

    public interface Listener {
        void onFlagsChanged(int flags);
    }

    private final Workspace workspace;
    private final Tool.ToolHost host;
    private final Matrix matrix = new Matrix();
    /**
     * toView and inverse are reused scratch matrices that viewMatrix and toBox overwrite on every
     * call, so a result must be used before the next call.
     */
    private final Matrix toView = new Matrix();
    private final Matrix inverse = new Matrix();
    private final RectF bounds = new RectF();
    private final RectF scratch = new RectF();
    private final Rect dirtyRect = new Rect();
    private final float[] point = new float[2];
    private final float[] last = new float[2];
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float handleRadius;
    private final float rotateOffset;
    private final float touchRadius;
    private Listener listener;
    private int handle = NONE;

    public Box(Context context, Workspace workspace, Tool.ToolHost host) {
        this.workspace = workspace;
        this.host = host;
        Resources res = context.getResources();
        handleRadius = res.getDimension(R.dimen.selector_handle_radius);
        rotateOffset = res.getDimension(R.dimen.selector_rotate_handle_offset);
        touchRadius = res.getDimension(R.dimen.selector_touch_radius);
        paint.setColor(res.getColor(R.color.selector_line_color));
        paint.setStrokeWidth(res.getDimension(R.dimen.selector_line_width));
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * True only when every bit of flag is set; e.g. flags 65537 carry both FLAG_MOVED and
     * FLAG_WIDTH.
     */
    public boolean hasFlag(int flags, int flag) {
        return (flags & flag) == flag;
    }

    public void setMatrix(Matrix matrix) {
        this.matrix.set(matrix);
    }

    public Matrix getMatrix() {
        return matrix;
    }

    public void setBounds(RectF bounds) {
        this.bounds.set(bounds);
    }

    public RectF getBounds() {
        return bounds;
    }

    public void moveTo(float left, float top) {
        bounds.offsetTo(left, top);
    }

    /** True when the view point lies inside the box, grown by slop. */
    public boolean hitTest(MotionEvent event, int slop) {
        // The slop is added in box space, so on a scaled box the margin scales with it.
        toBox(event.getX(), event.getY(), point);
        scratch.set(bounds);
        scratch.inset(-slop, -slop);
        return scratch.contains(point[0], point[1]);
    }

    /** Moves, resizes or turns the box; the caller holds the workspace lock. */
    public void onTouch(MotionInfo info) {
        MotionEvent event = info.event;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Handles are tried before the interior, so a handle lying over the box wins.
                // Grabbing anything cancels the host's other gestures.
                handle = hitHandle(event.getX(), event.getY());
                last[0] = event.getX();
                last[1] = event.getY();
                if (handle != NONE) {
                    host.onCancelGestures();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (handle != NONE) {
                    drag(event.getX(), event.getY());
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                handle = NONE;
                break;
        }
    }

    /** The frame and handles, in view coordinates. */
    public void draw(Canvas canvas) {
        float[] p = corners();
        // Joins corner k to corner k + 1, wrapping the fourth back to the first, to give the four
        // edges.
        for (int i = 0; i < 8; i += 2) {
            int j = (i + 2) % 8;
            canvas.drawLine(p[i], p[i + 1], p[j], p[j + 1], paint);
        }
        float[] h = handles();
        for (int i = 0; i < h.length; i += 2) {
            canvas.drawCircle(h[i], h[i + 1], handleRadius, paint);
        }
    }

    /** The canvas area the box covers. */
    public Rect getDirtyRect() {
        // Uses the box matrix alone, so the result is in canvas coordinates. It is rounded out and
        // widened by one pixel each side; e.g. 10.2 to 20.7 becomes 9 to 22.
        matrix.mapRect(scratch, bounds);
        scratch.roundOut(dirtyRect);
        dirtyRect.inset(-1, -1);
        return dirtyRect;
    }

    private void drag(float x, float y) {
        int flags;
        if (handle == MOVE) {
            // Both points go through the inverse controller matrix, so the move is in canvas
            // units; at zoom 2 a 20-pixel finger move shifts the box by 10.
            workspace.getController().matrix.invert(inverse);
            float[] d = { last[0], last[1], x, y };
            inverse.mapPoints(d);
            matrix.postTranslate(d[2] - d[0], d[3] - d[1]);
            flags = FLAG_MOVED;
        } else if (handle == ROTATE) {
            // The turn is the change in direction from the box centre, in view space, between the
            // last touch and the current one. E.g. a touch moving from straight right of the
            // centre to straight below it gives +90 degrees, since y grows downward.
            float[] c = { bounds.centerX(), bounds.centerY() };
            viewMatrix().mapPoints(c);
            float degrees = (float) Math.toDegrees(Math.atan2(y - c[1], x - c[0]) - Math.atan2(last[1] - c[1], last[0] - c[0]));
            // preRotate turns about the centre in box space, so the turn comes before the box's
            // existing placement.
            matrix.preRotate(degrees, bounds.centerX(), bounds.centerY());
            flags = FLAG_MOVED;
        } else {
            // Last and current touch are compared in box space, so the edge follows the finger
            // along the box's own axes even when the box is rotated.
            float[] from = new float[2];
            toBox(last[0], last[1], from);
            toBox(x, y, point);
            flags = 0;
            if (handle == RIGHT || handle == CORNER) {
                // Width and height never drop below one box unit, and the left and top edges stay
                // fixed.
                bounds.right = Math.max(bounds.left + 1, bounds.right + point[0] - from[0]);
                flags |= FLAG_WIDTH;
            }
            if (handle == BOTTOM || handle == CORNER) {
                bounds.bottom = Math.max(bounds.top + 1, bounds.bottom + point[1] - from[1]);
                flags |= FLAG_HEIGHT;
            }
        }
        // last is updated after every step, so each step uses only the movement since the previous
        // event.
        last[0] = x;
        last[1] = y;
        if (listener != null) {
            listener.onFlagsChanged(flags);
        }
    }

    private int hitHandle(float x, float y) {
        float[] h = handles();
        for (int i = 0; i < h.length; i += 2) {
            if (Math.hypot(h[i] - x, h[i + 1] - y) <= touchRadius) {
                // The first handle within touchRadius, checked in RIGHT, BOTTOM, CORNER, ROTATE
                // order, wins.
                return RIGHT + i / 2;
            }
        }
        toBox(x, y, point);
        return bounds.contains(point[0], point[1]) ? MOVE : NONE;
    }

    /** View positions of the right, bottom, corner and rotate handles. */
    private float[] handles() {
        // The pairs are right middle, bottom middle, bottom right corner and top middle; the last
        // is pushed outward to become the rotate handle.
        float[] h = { bounds.right, bounds.centerY(), bounds.centerX(), bounds.bottom, bounds.right, bounds.bottom, bounds.centerX(), bounds.top };
        viewMatrix().mapPoints(h);
        float[] top = { bounds.centerX(), bounds.centerY() };
        viewMatrix().mapPoints(top);
        // The rotate handle moves rotateOffset further out along the line from the centre through
        // the top middle, in view space, so it sits beyond the top edge at any rotation. A
        // zero-length line leaves it on the edge.
        float dx = h[6] - top[0], dy = h[7] - top[1];
        float length = (float) Math.hypot(dx, dy);
        if (length > 0) {
            h[6] += dx / length * rotateOffset;
            h[7] += dy / length * rotateOffset;
        }
        return h;
    }

    private float[] corners() {
        float[] p = { bounds.left, bounds.top, bounds.right, bounds.top, bounds.right, bounds.bottom, bounds.left, bounds.bottom };
        viewMatrix().mapPoints(p);
        return p;
    }

    private Matrix viewMatrix() {
        toView.set(matrix);
        toView.postConcat(workspace.getController().matrix);
        return toView;
    }

    private void toBox(float x, float y, float[] out) {
        viewMatrix().invert(inverse);
        out[0] = x;
        out[1] = y;
        inverse.mapPoints(out);
    }
}
