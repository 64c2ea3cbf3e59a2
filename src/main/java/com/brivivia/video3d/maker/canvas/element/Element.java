/*
 * Base for canvas elements: holds the bounding rectangle and scale, and lets callers drag
 * individual edges by a delta while clamping each edge at its opposite one. Subclasses supply
 * drawing and the history state that records them.
 */
package com.brivivia.video3d.maker.canvas.element;

import android.graphics.Canvas;
import android.graphics.RectF;

import com.brivivia.video3d.maker.canvas.history.LayerHistoryEvent;

public abstract class Element
{

    /**
     * Final and mutated in place: setBounds copies into it, and getBounds returns this same
     * object, so callers that change the result change the element.
     */
    protected final RectF bounds = new RectF();
    protected float scale = 1.0f;
    /**
     * Reused for every moveEdges call; index 0 reports horizontal clamping and index 1 vertical,
     * so a caller holding the array sees it overwritten by the next call.
     */
    private boolean[] limitFlags = new boolean[2];

    public void release()
    {
    }

    public RectF getBounds()
    {
        return bounds;
    }

    public void setBounds(RectF bounds)
    {
        this.bounds.set(bounds);
    }

    public boolean keepsAspectRatio()
    {
        return true;
    }

    public void setScale(final float scale)
    {
        this.scale = scale;
    }

    /**
     * Mode bits select edges: 4096 left, 16 right, 256 top, 1 bottom. When both horizontal bits
     * are set, the right edge moves after the left and its result replaces the left's flag; the
     * same holds for bottom over top.
     */
    public boolean[] moveEdges(final int modeFlags, final float dX, final float dY)
    {
        limitFlags[0] = false;
        limitFlags[1] = false;

        // left edge
        if (hasFlag(modeFlags, 4096))
            limitFlags[0] = moveLeft(dX);

        // right edge
        if (hasFlag(modeFlags, 16))
            limitFlags[0] = moveRight(dX);

        // top edge
        if (hasFlag(modeFlags, 256))
            limitFlags[1] = moveTop(dY);

        // bottom edge
        if (hasFlag(modeFlags, 1))
            limitFlags[1] = moveBottom(dY);

        return limitFlags;
    }

    /**
     * Clamps at the right edge rather than crossing it: with left 10, right 50 and dX 45, 55 >= 50
     * so left becomes 50 and true is returned; with dX 20, left becomes 30 and false is returned.
     */
    private boolean moveLeft(final float dX)
    {
        boolean limited;

        if (bounds.left + dX >= bounds.right)
        {
            limited = true;
            bounds.left = bounds.right;
        } else
        {
            limited = false;
            bounds.left += dX;
        }

        return limited;
    }

    /**
     * Same clamping as moveLeft, on the vertical axis against the bottom edge.
     */
    private boolean moveTop(final float dY)
    {
        boolean limited;

        if (bounds.top + dY >= bounds.bottom)
        {
            limited = true;
            bounds.top = bounds.bottom;
        } else
        {
            limited = false;
            bounds.top += dY;
        }

        return limited;
    }

    /**
     * Mirrors moveLeft: with left 10, right 50 and dX -45, 5 <= 10 so right becomes 10 and true is
     * returned.
     */
    private boolean moveRight(final float dX)
    {
        boolean limited;

        if (bounds.right + dX <= bounds.left)
        {
            limited = true;
            bounds.right = bounds.left;
        } else
        {
            limited = false;
            bounds.right += dX;
        }

        return limited;
    }

    /**
     * Same clamping as moveRight, against the top edge.
     */
    private boolean moveBottom(final float dY)
    {
        boolean limited;

        if (bounds.bottom + dY <= bounds.top)
        {
            limited = true;
            bounds.bottom = bounds.top;
        } else
        {
            limited = false;
            bounds.bottom += dY;
        }

        return limited;
    }

    /**
     * Requires every bit of flagToCheck to be present, so a multi-bit mask only matches when all
     * of its bits are set.
     */
    protected boolean hasFlag(final int flags, int flagToCheck)
    {
        return (flags & flagToCheck) == flagToCheck;
    }

    public abstract void draw(Canvas canvas);
    public abstract LayerHistoryEvent.LayerState getHistoryState();
}
