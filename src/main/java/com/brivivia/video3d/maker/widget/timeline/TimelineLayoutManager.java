package com.brivivia.video3d.maker.widget.timeline;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Horizontal timeline whose centred item is the active frame. Every scroll, by the user or by code,
 * ends with the centred frame reported through {@link OnFrameLoadListener#onLoadFrame(int)}; while
 * the user scrolls, frames passing the centre are reported as previews. The adapter's last item is
 * the add-frame item, so the centre never settles on it.
 */
public class TimelineLayoutManager extends LinearLayoutManager {

    public interface OnFrameLoadListener {
        /**
         * The scroll settled with this frame in the centre.
         */
        void onLoadFrame(int position);

        /**
         * This frame passed the centre while scrolling.
         */
        void onLoadFramePreview(int position);
    }

    private final Context context;
    private OnFrameLoadListener listener;
    private boolean previewEnabled;
    private RecyclerView recyclerView;
    private int scrollState = RecyclerView.SCROLL_STATE_IDLE;
    private int currentPosition;
    private int previewPosition = RecyclerView.NO_POSITION;
    private int pendingPosition = RecyclerView.NO_POSITION;
    private boolean pendingCorrected;

    public TimelineLayoutManager(Context context) {
        super(context, HORIZONTAL, false);
        this.context = context;
    }

    public void setFrameLoadListener(OnFrameLoadListener l) {
        listener = l;
    }

    public void setPreviewEnabled(boolean enabled) {
        previewEnabled = enabled;
    }

    /**
     * The position of the centred (active) frame.
     */
    public int getCurrentPosition() {
        return currentPosition;
    }

    /**
     * Centres this frame, smoothly or at once.
     */
    public void scrollTo(int position, boolean smooth) {
        if (smooth && null != recyclerView) {
            LinearSmoothScroller scroller = new LinearSmoothScroller(context) {
                @Override
                public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
                    return (boxStart + boxEnd) / 2 - (viewStart + viewEnd) / 2;
                }
            };
            scroller.setTargetPosition(position);
            startSmoothScroll(scroller);
        } else {
            scrollToPosition(position);
        }
    }

    @Override
    public void scrollToPosition(int position) {
        if (getLastFramePosition() < position || 0 > position) {
            return;
        }
        currentPosition = position;
        pendingPosition = position;
        pendingCorrected = false;
        View view = findViewByPosition(position);
        if (null != view) {
            super.scrollToPositionWithOffset(position, getCentredOffset(view));
        } else {
            super.scrollToPosition(position);
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerView = view;
    }

    @Override
    public void onLayoutCompleted(RecyclerView.State state) {
        super.onLayoutCompleted(state);
        if (RecyclerView.NO_POSITION == pendingPosition) {
            return;
        }
        final int position = pendingPosition;
        View view = findViewByPosition(position);
        if (null != view && !isCentred(view) && !pendingCorrected && null != recyclerView) {
            // The item was not laid out before, so its size is known only now. A layout asked
            // for during this one would be dropped, so the correction waits for it to end.
            pendingCorrected = true;
            final int offset = getCentredOffset(view);
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    scrollToPositionWithOffset(position, offset);
                }
            });
            return;
        }
        pendingPosition = RecyclerView.NO_POSITION;
        if (null != recyclerView) {
            // Reported after the layout pass, so the listener may change the views.
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    if (null != listener) {
                        listener.onLoadFrame(position);
                    }
                }
            });
        }
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int scrolled = super.scrollHorizontallyBy(dx, recycler, state);
        if (previewEnabled && RecyclerView.SCROLL_STATE_IDLE != scrollState && null != listener) {
            int position = findCentredPosition();
            if (RecyclerView.NO_POSITION != position && position != previewPosition) {
                previewPosition = position;
                listener.onLoadFramePreview(position);
            }
        }
        return scrolled;
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        scrollState = state;
        if (RecyclerView.SCROLL_STATE_IDLE != state) {
            return;
        }
        previewPosition = RecyclerView.NO_POSITION;
        int position = findCentredPosition();
        if (RecyclerView.NO_POSITION == position) {
            return;
        }
        if (isCentred(findViewByPosition(position))) {
            currentPosition = position;
            if (null != listener) {
                listener.onLoadFrame(position);
            }
        } else {
            // Snap it to the middle; the layout that follows reports it.
            scrollToPosition(position);
        }
    }

    private int getLastFramePosition() {
        return getItemCount() - 2;
    }

    /**
     * The frame whose centre is nearest the middle of the timeline.
     */
    private int findCentredPosition() {
        int best = RecyclerView.NO_POSITION;
        int bestDistance = Integer.MAX_VALUE;
        for (int i = 0; i < getChildCount(); ++i) {
            View child = getChildAt(i);
            int distance = Math.abs(getCentreDelta(child));
            if (distance < bestDistance) {
                bestDistance = distance;
                best = getPosition(child);
            }
        }
        int last = getLastFramePosition();
        return (RecyclerView.NO_POSITION == best || 0 > last) ? RecyclerView.NO_POSITION : Math.min(best, last);
    }

    /**
     * How far the view's centre lies left (negative) or right of the timeline's middle.
     */
    private int getCentreDelta(View view) {
        int middle = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2;
        return (getDecoratedLeft(view) + getLeftDecorationWidth(view) + view.getWidth() / 2) - middle;
    }

    /**
     * Within a pixel of the middle, as an odd width leaves it.
     */
    private boolean isCentred(View view) {
        return 1 >= Math.abs(getCentreDelta(view));
    }

    private int getCentredOffset(View view) {
        return getDecoratedLeft(view) - getPaddingLeft() - getCentreDelta(view);
    }
}
