/*
 * Gives each timeline item half the spacing on each side and widens the outer side of the first
 * and last items so they can be scrolled to the middle. It then draws a stroked rectangle at the
 * middle, sized from the first attached child.
 */
package com.brivivia.video3d.maker.widget.timeline;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.brivivia.video3d.maker.R;

/**
 * Spaces the timeline items, pads both ends so the first and last items can reach the middle, and
 * outlines the middle slot where the active frame sits.
 */
public class TimelineItemDecoration extends RecyclerView.ItemDecoration {
    private final int spacing;
    private final Paint markerPaint = new Paint();

    public TimelineItemDecoration(Resources resources) {
        spacing = resources.getDimensionPixelSize(R.dimen.stage_timeline_spacing);
        markerPaint.setStyle(Paint.Style.STROKE);
        markerPaint.setStrokeWidth(resources.getDimensionPixelSize(R.dimen.stage_timeline_marker_width));
        markerPaint.setColor(resources.getColor(R.color.stage_timeline_marker));
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        int itemWidth = view.getLayoutParams().width;
        // Item width comes from the layout params, so items need a fixed width. Example: a 1080 px
        // parent and a 200 px item give 440, which puts the first item's centre at 540.
        int endPadding = Math.max(spacing / 2, (parent.getWidth() - itemWidth) / 2);
        outRect.left = (0 == position) ? endPadding : spacing / 2;
        outRect.right = (state.getItemCount() - 1 == position) ? endPadding : spacing / 2;
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (0 == parent.getChildCount()) {
            return;
        }
        View child = parent.getChildAt(0);
        float middle = parent.getWidth() / 2f;
        // Half the stroke width is added on each side, so the stroke's inner edge lies on the
        // child's width.
        float half = child.getWidth() / 2f + markerPaint.getStrokeWidth() / 2f;
        c.drawRect(middle - half, child.getTop(), middle + half, child.getBottom(), markerPaint);
    }
}
