/*
 * Binds a project's frames from a cursor into a grid, drawing each cell's thumbnail anew on every
 * bind and keeping a selection of frame ids keyed by cursor position. Clicks and long clicks go to
 * the listener with the cursor position and frame id. In select mode a click toggles that frame in
 * the selection and updates the cell itself. While dragging, every bind and click maps its grid
 * place to a cursor position through toFramePosition, so the drag fields must be set with
 * setDragRange before the list is redrawn.
 */
package com.brivivia.video3d.maker.widget.frames;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.brivivia.video3d.maker.R;
import com.vblast.fclib.io.FramesManager;
import com.vblast.fclib.io.ImageInfo;

/**
 * Grid of the frames of a project (cursor columns: 0 _id, 1 frameNumber), each shown as its
 * background and layers. In select mode a tap toggles the frame's selection. While dragging,
 * the selected frames other than the held one are left out and the held one is shown at the
 * drop position.
 */
public class FrameListAdapter extends RecyclerView.Adapter<FrameListAdapter.FrameViewHolder> {

    public interface FrameListListener {
        void onFrameClicked(int position, long frameId);

        boolean onFrameLongClicked(int position, long frameId, FrameViewHolder holder);

        void onFrameSelectionChanged(int position, long frameId, boolean selected);
    }

    private final FramesManager framesManager;
    private final FrameListListener listener;
    private Cursor cursor;
    /**
     * Cell width over height. Cell height is fixed from it only when a holder is created, while
     * each bind reads it again for the bitmap width.
     */
    private float frameRatio = 1.0f;
    private int[] layerIds = new int[0];

    private boolean selectMode;
    // frame ids keyed by position, kept sorted by SparseArray
    private final SparseArray<Long> selected = new SparseArray<>();

    private boolean dragging;
    private int heldPosition;
    private int dropPosition;

    public FrameListAdapter(FramesManager framesManager, FrameListListener listener) {
        this.framesManager = framesManager;
        this.listener = listener;
    }

    public void setFrameRatio(float ratio) {
        frameRatio = ratio;
    }

    public void setLayerIds(int[] layerIds) {
        // A null list becomes empty, so binding adds no layer entries instead of failing.
        this.layerIds = layerIds == null ? new int[0] : layerIds;
    }

    /**
     * The cursor is owned by its loader, so the old one is not closed here. The selection
     * belongs to the old list and is dropped.
     */
    public void setCursor(Cursor cursor, boolean notify) {
        this.cursor = cursor;
        selected.clear();
        if (notify) {
            notifyDataSetChanged();
        }
    }

    public void setSelectMode(boolean enabled, boolean notify) {
        selectMode = enabled;
        if (notify) {
            notifyDataSetChanged();
        }
    }

    public void setSelected(int position, boolean notify) {
        // Only adds, never removes. The id is read through the cursor, so the cursor must be set
        // and the position must be in range.
        selected.put(position, getFrameId(position));
        if (notify) {
            notifyItemChanged(position);
        }
    }

    public boolean isSelected(int position) {
        return selected.indexOfKey(position) >= 0;
    }

    public void setAllSelected(boolean selectAll) {
        selected.clear();
        if (selectAll) {
            for (int i = 0; i < getFrameCount(); i++) {
                // Positions rise in this loop, so append keeps the keys sorted without searching.
                selected.append(i, getFrameId(i));
            }
        }
        notifyDataSetChanged();
    }

    public void clearSelection(boolean notify) {
        selected.clear();
        if (notify) {
            notifyDataSetChanged();
        }
    }

    public int getSelectedCount() {
        return selected.size();
    }

    public SparseArray<Long> getSelectedFrames() {
        // A copy, so callers cannot change the adapter's selection through it.
        return selected.clone();
    }

    public boolean hasSelection() {
        return selected.size() > 0;
    }

    public int getFirstSelectedPosition() {
        // Keys are kept sorted, so index 0 holds the lowest selected position; the result is -1
        // when nothing is selected.
        return selected.size() > 0 ? selected.keyAt(0) : -1;
    }

    public int getLastSelectedPosition() {
        return selected.size() > 0 ? selected.keyAt(selected.size() - 1) : -1;
    }

    /**
     * Ending a drag shows the whole list again.
     */
    public void setDragging(boolean dragging) {
        this.dragging = dragging;
        if (!dragging) {
            notifyDataSetChanged();
        }
    }

    /**
     * @param top - where the held frame is listed once the other selected frames are left out
     * @param dropPosition - position of the held frame in the whole list
     */
    public void setDragRange(int top, int dropPosition) {
        heldPosition = dropPosition;
        this.dropPosition = top;
    }

    public void setDropPosition(int position) {
        dropPosition = position;
    }

    @Override
    public int getItemCount() {
        int count = getFrameCount();
        // Every selected frame except the held one leaves the grid. For example, 10 frames with 3
        // selected show 8 cells.
        return dragging ? count - (selected.size() - 1) : count;
    }

    private int getFrameCount() {
        // A closed cursor counts as empty.
        return cursor == null || cursor.isClosed() ? 0 : cursor.getCount();
    }

    private long getFrameId(int position) {
        // Moves the shared cursor. Callers need a non-null cursor and a position in range.
        cursor.moveToPosition(position);
        return cursor.getLong(0);
    }

    /**
     * Position in the whole list of the frame shown at the given place of the grid.
     */
    private int toFramePosition(int position) {
        if (!dragging) {
            return position;
        }
        // The drop place shows the held frame, whatever its cursor position.
        if (position == dropPosition) {
            return heldPosition;
        }
        // index among the frames that are not selected
        int p = position < dropPosition ? position : position - 1;
        // Each selected key at or below the running index pushes it on by one. Example: with {2,
        // 5} selected and drop place 1, grid place 4 gives p 3. Key 2 raises it to 4, and key 5
        // lies above it, so the result is frame 4, the fourth frame not selected.
        for (int i = 0; i < selected.size() && selected.keyAt(i) <= p; i++) {
            p++;
        }
        return p;
    }

    @Override
    public FrameViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_frame, parent, false);
        // The parent must be a RecyclerView with a GridLayoutManager. Example: 900 px across 3
        // columns gives 300 px cells, and a ratio of 1.5 then gives a height of 200. Max(1) keeps
        // sizes positive while the parent is unmeasured.
        int columns = ((GridLayoutManager) ((RecyclerView) parent).getLayoutManager()).getSpanCount();
        int width = Math.max(1, parent.getMeasuredWidth() / columns);
        FrameViewHolder holder = new FrameViewHolder(v);
        holder.frameView.getLayoutParams().height = Math.max(1, (int) (width / frameRatio));
        return holder;
    }

    @Override
    public void onBindViewHolder(FrameViewHolder holder, int position) {
        int framePosition = toFramePosition(position);
        long frameId = getFrameId(framePosition);

        // The checked look shows only in select mode, and it is looked up by cursor position, not
        // grid place.
        holder.setChecked(selectMode && isSelected(framePosition));

        if (framesManager != null) {
            int height = holder.frameView.getLayoutParams().height;
            int width = Math.max(1, (int) (height * frameRatio));
            // A new bitmap on each bind, sized to the cell height by height times ratio.
            Bitmap thumb = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            ImageInfo[] infos = new ImageInfo[layerIds.length + 1];
            // Entry 0 is built from fixed values rather than the frame id. The layer entries
            // follow it in layerIds order.
            infos[0] = new ImageInfo(0, -1, 1f);
            for (int i = 0; i < layerIds.length; i++) {
                infos[i + 1] = new ImageInfo(frameId, layerIds[i], 1f);
            }
            framesManager.loadImages(infos, thumb, false);
            holder.frameView.setImageBitmap(thumb);
        }
    }

    public class FrameViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnLongClickListener {
        public final ImageView frameView;

        FrameViewHolder(View itemView) {
            super(itemView);
            frameView = (ImageView) itemView.findViewById(R.id.frame);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        public void setChecked(boolean checked) {
            itemView.setActivated(checked);
        }

        @Override
        public void onClick(View v) {
            // When not dragging, an unbound holder's NO_POSITION (-1) passes through unchanged and
            // is caught by the check below.
            int position = toFramePosition(getAdapterPosition());
            if (dragging || position < 0 || listener == null) {
                return;
            }
            long frameId = getFrameId(position);
            if (selectMode) {
                boolean select = !isSelected(position);
                if (select) {
                    // The cell is updated directly, not by notifying the adapter.
                    selected.put(position, frameId);
                } else {
                    selected.remove(position);
                }
                setChecked(select);
                listener.onFrameSelectionChanged(position, frameId, select);
            } else {
                listener.onFrameClicked(position, frameId);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            int position = toFramePosition(getAdapterPosition());
            if (dragging || position < 0 || listener == null) {
                return false;
            }
            // The listener's return value becomes the long click's result.
            return listener.onFrameLongClicked(position, getFrameId(position), this);
        }
    }
}
