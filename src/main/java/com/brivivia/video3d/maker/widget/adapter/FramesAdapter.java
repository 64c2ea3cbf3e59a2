/*
 * Shows a cursor of frames as thumbnails followed by one add-frame item; item ids come from the
 * cursor's first column. ThumbnailTask renders thumbnails off the main thread by compositing the
 * current layer list through FramesManager into a bitmap sized from the timeline height and aspect
 * ratio. Results are cached by frame id. Changing the aspect ratio or layers empties the cache,
 * and updateFrameId drops one entry. A null or closed cursor makes the adapter empty, without even
 * the add-frame item.
 */
package com.brivivia.video3d.maker.widget.adapter;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.brivivia.video3d.maker.R;
import com.vblast.fclib.io.FramesManager;
import com.vblast.fclib.io.ImageInfo;
import com.vblast.fclib.layers.Layer;

import java.util.ArrayList;
import java.util.List;

/**
 * Timeline adapter: one thumbnail per frame of the cursor (the visible layers over the project
 * background), followed by one "add frame" item.
 */
public class FramesAdapter extends RecyclerView.Adapter<FramesAdapter.FrameHolder> {

    /**
     * Frame callbacks receive the position and that frame's id. The long-click return values
     * decide whether the press is consumed.
     */
    public interface FramesAdapterListener {
        boolean onItemLongClick(int position, long id);

        void onItemClick(int position, long id);

        void onAddFrameClick();

        boolean onAddFrameLongClick();
    }

    private static final int TYPE_FRAME = 0;
    private static final int TYPE_ADD_FRAME = 1;

    private final FramesManager framesManager;
    private final FramesAdapterListener listener;
    /**
     * Holds up to 64 thumbnails keyed by frame id; each entry counts as 1 because sizeOf is not
     * overridden.
     */
    private final LruCache<Long, Bitmap> thumbnails = new LruCache<Long, Bitmap>(64);
    private Cursor cursor;
    /**
     * Width over height of each item; item width is the timeline height times this ratio.
     */
    private float aspectRatio = 1f;
    private List<Layer> layers = new ArrayList<Layer>();
    private Bitmap background;

    public FramesAdapter(FramesManager framesManager, FramesAdapterListener listener) {
        this.framesManager = framesManager;
        this.listener = listener;
        // Stable ids keep holders matched to frames across cursor swaps, so getItemId must give
        // each frame a distinct id.
        setHasStableIds(true);
    }

    public void setAspectRatio(float ratio) {
        aspectRatio = ratio;
        // Thumbnails made for the old ratio no longer fit their items, so all are dropped before
        // rebinding.
        thumbnails.evictAll();
        notifyDataSetChanged();
    }

    /**
     * The visible layers, bottom first, composited into each thumbnail.
     */
    public void setLayers(List<Layer> visibleLayers) {
        // The layers are copied into a new list. The new reference also marks thumbnails from
        // tasks already running as stale, because onPostExecute compares references.
        layers = new ArrayList<Layer>(visibleLayers);
        thumbnails.evictAll();
        notifyDataSetChanged();
    }

    /**
     * The project background thumbnail drawn under every frame.
     */
    public void setBackground(Bitmap bitmap) {
        // The background is applied as each frame view's background behind the thumbnail rather
        // than baked into it, so no cache entries need evicting.
        background = bitmap;
        notifyDataSetChanged();
    }

    /**
     * Renders the frame at this position again after one of its layers was saved.
     */
    public void updateFrameId(int frameNumber, long frameId) {
        // The id is evicted even when the position is out of range, so a later bind renders that
        // frame again.
        thumbnails.remove(frameId);
        if (0 <= frameNumber && frameNumber < getFrameCount()) {
            notifyItemChanged(frameNumber);
        }
    }

    /**
     * The loader owns the cursors, so the old one is not closed here. Without notify the caller
     * reports the change itself.
     */
    public void swapCursor(Cursor newCursor, boolean notify) {
        // Counts, view types and ids all read this cursor directly, so it must stay open while the
        // adapter is shown.
        cursor = newCursor;
        if (notify) {
            notifyDataSetChanged();
        }
    }

    private int getFrameCount() {
        return (null == cursor || cursor.isClosed()) ? 0 : cursor.getCount();
    }

    @Override
    public int getItemCount() {
        // Adds one for the add-frame item; for example, 5 frames give 6 items, with the add item
        // at position 5.
        return (null == cursor || cursor.isClosed()) ? 0 : cursor.getCount() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Every position from the frame count upward is the add-frame type.
        return position < getFrameCount() ? TYPE_FRAME : TYPE_ADD_FRAME;
    }

    /**
     * The frame id at this position; -1 for the add-frame item or a position out of range.
     */
    @Override
    public long getItemId(int position) {
        // Moving the shared cursor is a side effect of this lookup, and column 0 must hold the
        // frame id.
        if (0 <= position && position < getFrameCount() && cursor.moveToPosition(position)) {
            return cursor.getLong(0);
        }
        return -1;
    }

    @Override
    public FrameHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int height = parent.getResources().getDimensionPixelSize(R.dimen.stage_timeline_height);
        ImageView view = new ImageView(parent.getContext());
        // Width comes from the timeline height and aspect ratio; for example, height 120 and ratio
        // 1.5 give 180 px.
        view.setLayoutParams(new RecyclerView.LayoutParams((int) (height * aspectRatio), height));
        view.setScaleType(ImageView.ScaleType.FIT_XY);
        // The add-frame view gets its fixed image once here; frame views get theirs at bind time.
        if (TYPE_ADD_FRAME == viewType) {
            view.setImageResource(R.drawable.timeline_add_frame);
            view.setContentDescription(parent.getResources().getString(R.string.timeline_add_frame));
        }
        return new FrameHolder(view, viewType);
    }

    @Override
    public void onBindViewHolder(FrameHolder holder, int position) {
        ImageView view = (ImageView) holder.itemView;
        int height = view.getResources().getDimensionPixelSize(R.dimen.stage_timeline_height);
        // Width is set again on each bind, because a recycled view may have been created under an
        // older aspect ratio.
        view.getLayoutParams().width = (int) (height * aspectRatio);
        // The add-frame item needs nothing more than its width.
        if (TYPE_FRAME != holder.type) {
            return;
        }
        view.setBackgroundDrawable(null == background ? null : new BitmapDrawable(view.getResources(), background));

        long frameId = getItemId(position);
        // Records the frame this holder now shows, so a task finishing for an earlier frame does
        // not overwrite it.
        holder.frameId = frameId;
        Bitmap thumb = thumbnails.get(frameId);
        // Shows the cached thumbnail, or null, which clears a recycled holder's old image while a
        // render runs.
        view.setImageBitmap(thumb);
        // Renders only on a cache miss. A zero width would make Bitmap.createBitmap throw, so such
        // items stay blank.
        if (null == thumb && 0 < view.getLayoutParams().width) {
            // Tasks run on the shared thread pool so thumbnails render in parallel. The current
            // layers reference is passed for the later staleness check.
            new ThumbnailTask(holder, frameId, view.getLayoutParams().width, height, layers)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    public class FrameHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnLongClickListener {
        /**
         * The view type fixed at creation; RecyclerView binds a holder only to positions of its
         * own type.
         */
        final int type;
        /**
         * The frame id from the last bind, which ThumbnailTask compares before it sets its image.
         */
        long frameId;

        FrameHolder(View view, int type) {
            super(view);
            this.type = type;
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            // Clicks on a holder with no adapter position, such as one being removed, are dropped.
            if (RecyclerView.NO_POSITION == position) {
                return;
            }
            if (TYPE_ADD_FRAME == type) {
                listener.onAddFrameClick();
            } else {
                listener.onItemClick(position, FramesAdapter.this.getItemId(position));
            }
        }

        @Override
        public boolean onLongClick(View v) {
            int position = getAdapterPosition();
            if (RecyclerView.NO_POSITION == position) {
                return false;
            }
            if (TYPE_ADD_FRAME == type) {
                return listener.onAddFrameLongClick();
            }
            return listener.onItemLongClick(position, FramesAdapter.this.getItemId(position));
        }
    }

    /**
     * Composites the visible layers of one frame at thumbnail size.
     */
    private class ThumbnailTask extends AsyncTask<Void, Void, Bitmap> {
        private final FrameHolder holder;
        private final long frameId;
        private final int width;
        private final int height;
        private final List<Layer> frameLayers;

        ThumbnailTask(FrameHolder holder, long frameId, int width, int height, List<Layer> frameLayers) {
            this.holder = holder;
            this.frameId = frameId;
            this.width = width;
            this.height = height;
            this.frameLayers = frameLayers;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            // One ImageInfo per layer, in list order, carrying the frame id, the layer id and the
            // layer's opacity.
            ImageInfo[] infos = new ImageInfo[frameLayers.size()];
            for (int i = 0; i < infos.length; ++i) {
                Layer layer = frameLayers.get(i);
                infos[i] = new ImageInfo(frameId, layer.id, layer.opacity);
            }
            Bitmap thumb = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // FramesManager fills the new bitmap with this frame's layer images on the background
            // thread.
            framesManager.loadImages(infos, thumb, false);
            return thumb;
        }

        @Override
        protected void onPostExecute(Bitmap thumb) {
            // A layer set changed meanwhile makes this thumbnail stale.
            if (frameLayers == layers) {
                // Caching only results built from the current layers keeps late tasks from undoing
                // the eviction in setLayers.
                thumbnails.put(frameId, thumb);
            }
            // Checked separately from the layer check: a result for the frame this holder still
            // shows is displayed even when it is not cached.
            if (holder.frameId == frameId) {
                ((ImageView) holder.itemView).setImageBitmap(thumb);
            }
        }
    }
}
