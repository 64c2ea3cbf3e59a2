/*
 * Shows a project's frames in a grid and lets the user edit them: a cursor loader fills the
 * FrameListAdapter, a contextual action mode drives selection, and copy, paste, insert, delete,
 * share and move each run as a FrameOperationTask whose result callback reloads the list and
 * offers an undo snackbar. A long press on a frame opens selection mode; a later long press on a
 * selected frame collapses the selection into that cell, starts an ItemTouchHelper drag, and flies
 * snapshots of the other visible selected cells toward it with OverlayAnimator. Each hover updates
 * pendingPosition, and releasing the drag calls finishDrag, which commits the move. The
 * contentChanged flag records any successful edit and is handed to the host activity when a frame
 * is chosen or the viewer is left.
 */
package com.brivivia.video3d.maker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.Snackbar;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.util.SparseArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.brivivia.video3d.maker.app.AnalyticsEvents;
import com.brivivia.video3d.maker.projects.loaders.FramesCursorLoader;
import com.brivivia.video3d.maker.share.ShareHelper;
import com.brivivia.video3d.maker.task.FrameOperationTask;
import com.brivivia.video3d.maker.widget.frames.FrameListAdapter;
import com.vblast.fclib.io.FramesManager;

import java.util.HashMap;
import java.util.Map;

import xyz.danoz.recyclerviewfastscroller.vertical.VerticalRecyclerViewFastScroller;

/**
 * Suppresses lint's API-level warnings for the whole class, including the framework ActionMode
 * started from the support Toolbar.
 */
@SuppressLint("NewApi")
public class FramesViewerFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Non-null only while the contextual selection mode is open; it decides whether a long press
     * starts selection or a drag, and whether back closes the selection or leaves the viewer.
     */
    private ActionMode actionMode;

    private FrameListAdapter adapter;

    /**
     * Read from the fragment arguments in onCreateView, defaulting to -1, and passed to every
     * frame task and to the cursor loader.
     */
    private long projectId;
    /**
     * Layer ids handed to the adapter for rendering cells and to loadFrame when a frame is shared.
     */
    private int[] layerIds;

    /**
     * Contract the hosting activity may implement; each call site checks instanceof first, so an
     * activity without it simply gets no callbacks and the adapter gets a null FramesManager.
     */
    public interface FramesViewerHost {
        /**
         * framePosition is -1 when the user leaves through back or the toolbar arrow without
         * picking a frame.
         */
        void onFrameSelected(int framePosition, boolean contentChanged);

        FramesManager getFramesManager();
    }

    /**
     * Handles the toolbar's own menu outside selection mode; a direction of -1 or +1 chooses the
     * before or after insert position computed from the current selection.
     */
    private Toolbar.OnMenuItemClickListener toolbarMenuListener = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            boolean consumed = true;
            switch(item.getItemId())
            {
                case R.id.action_select_all:
                    startSelection();
                    break;
                case R.id.action_paste_before:
                    pasteFrames(-1);
                    break;
                case R.id.action_paste_after:
                    pasteFrames(+1);
                    break;
                case R.id.action_new_frame_before:
                    insertFrame(-1);
                    break;
                case R.id.action_new_frame_after:
                    insertFrame(+1);
                    break;
                case R.id.action_new_frame_between_all:
                    insertFramesBetween(+1);
                    break;
                default:
                    consumed = false;
                    break;
            }
            return consumed;
        }
    };

    /**
     * Set to true after every successful edit or undo, and reset to false only after a frame click
     * has reported it to the host.
     */
    private boolean contentChanged;
    /**
     * Latest drop target from onItemDropped or onItemMoved; finishDrag passes it to moveFrames as
     * the destination.
     */
    private int pendingPosition;
    /**
     * Gates the overlay drawing in onChildDrawOver; prepareDragOverlay turns it on, and the
     * animator's end or finishDrag turns it off.
     */
    private boolean overlayActive;

    /**
     * Snapshots of the other visible selected cells, drawn on top of the list during a drag; slots
     * stay null for selected frames that were scrolled out of view.
     */
    private Bitmap[] dragBitmaps;
    /**
     * Where each snapshot is drawn in the current animation step, in the list's coordinates.
     */
    private int[][] currentOffsets;
    /**
     * Grid positions captured at drag start; the animator interpolates from these toward dragRect.
     */
    private int[][] targetOffsets;

    /**
     * Bounds of the dragged cell, refreshed on every overlay draw so the animator's goal follows
     * the finger.
     */
    private Rect dragRect;

    /**
     * Drags start only through the explicit startDrag in onItemDropped, because long-press
     * dragging and swiping are both disabled here.
     */
    private ItemTouchHelper.Callback touchCallback = new ItemTouchHelper.Callback() {

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return false;
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            return false;
        }

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // drag in all four directions, no swipe
            final int drag = 15;
            // Zero swipe flags, so onSwiped is never reached.
            final int swipe = 0;
            return makeMovementFlags(drag, swipe);
        }

        // Accepting every target makes ItemTouchHelper call onMoved for each hovered cell; the
        // data itself is not reordered until the drag ends.
        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            return true;
        }

        @Override
        public void onMoved(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, int fromPos, RecyclerView.ViewHolder target, int toPos, int x, int y) {
            super.onMoved(recyclerView, viewHolder, fromPos, target, toPos, x, y);

            onItemMoved(fromPos, toPos);
        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            super.onSelectedChanged(viewHolder, actionState);

            // idle state: the drag is over
            if(actionState == 0) {
                // Releasing the dragged cell returns the helper to the idle state, so this is
                // where the move is committed.
                finishDrag();
            }
        }

        @Override
        public void onChildDrawOver(Canvas canvas, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
            super.onChildDrawOver(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);

            // The dragged cell's rectangle is copied into dragRect, then reused with only its
            // origin changed, so every snapshot is drawn at the dragged cell's size at its current
            // offset.
            if(overlayActive) {
                Rect r = new Rect();
                viewHolder.itemView.getHitRect(r);
                dragRect.set(r);
                //draw overlay
                for (int i = 0; i < dragBitmaps.length; i++) {
                    if (dragBitmaps[i] == null || dragBitmaps[i].isRecycled()) {
                        continue;
                    }

                    r.offsetTo(currentOffsets[i][0], currentOffsets[i][1]);
                    canvas.drawBitmap(dragBitmaps[i], null, r, null);
                }
            }
        }
    };

    private ItemTouchHelper itemTouchHelper;

    /**
     * Snapshots every visible selected child except the pressed one. The array size is the
     * selection count minus one because the pressed frame is itself selected. Example: five frames
     * selected, three of them on screen including the pressed one, gives an array of four with two
     * filled slots and two nulls.
     */
    private void prepareDragOverlay(FrameListAdapter.FrameViewHolder holder, int excludePos) {
        overlayActive = false;

        int dragCount = adapter.getSelectedFrames().size() - 1;
        // With only the pressed frame selected there is nothing to fly in, so the overlay stays
        // off.
        if (dragCount <= 0) {
            return;
        }

        dragBitmaps = new Bitmap[dragCount];
        currentOffsets = new int[dragCount][2];
        targetOffsets = new int[dragCount][2];
        dragRect = new Rect();
        holder.frameView.getHitRect(dragRect);

        int idx = 0;
        for (int i=0; i<listView.getChildCount(); i++ ) {
            View child = listView.getChildAt(i);
            int pos = listView.getChildAdapterPosition(child);

            if (!adapter.isSelected(pos) || pos == excludePos) {
                continue;
            }

            child.buildDrawingCache();
            dragBitmaps[idx] = Bitmap.createBitmap(child.getDrawingCache());

            currentOffsets[idx][0] = child.getLeft();
            currentOffsets[idx][1] = child.getTop();

            // Target equals current at the start, so the first draw places each snapshot exactly
            // over its grid cell.
            targetOffsets[idx][0] = currentOffsets[idx][0];
            targetOffsets[idx][1] = currentOffsets[idx][1];

            idx++;
        }

        overlayActive = true;
    }

    /**
     * Frees the snapshots and nulls the array; the animator checks for null on its next tick and
     * stops.
     */
    private void recycleDragOverlay() {
        if (dragBitmaps == null) {
            return;
        }

        for (int i=0; i<dragBitmaps.length; i++) {
            if (dragBitmaps[i] != null && !dragBitmaps[i].isRecycled()) {
                dragBitmaps[i].recycle();
            }
            dragBitmaps[i] = null;
        }
        dragBitmaps = null;
    }

    /**
     * Starts a multi-frame drag. Selected positions are walked from the highest key down, telling
     * the list that each one except the pressed cell was removed, while counting how many lie
     * above it. Example: 10 frames, selected {2,5,7}, pressed 5 gives topCount 1, modifyBottom
     * (10-2)-1 = 7, listTop 4 and dropPos 5; the list is then told 4 moved to 5, positions 0 to 4
     * changed, and positions 6 and 7 changed.
     */
    private void onItemDropped(FrameListAdapter.FrameViewHolder holder) {
        SparseArray<Long> selected = adapter.getSelectedFrames();
        int selectedCount = selected.size();

        if (selected.size() == adapter.getItemCount()) {
            // nothing to drag when every frame is selected
            return;
        }

        // Adapter position of the pressed cell, which becomes both the starting drop target and
        // the one position excluded from the overlay.
        int dropPosition = holder.getAdapterPosition();

        //setup drag overlay
        prepareDragOverlay(holder, dropPosition);

        int listTop = 0;

        int topCount = 0;
        for (int i = selectedCount - 1; i >= 0; i--) {
            int pos = selected.keyAt(i);
            if (pos != dropPosition) {
                adapter.notifyItemRemoved(pos);
            }

            if (pos < dropPosition) {
                topCount++;
            }
        }

        // Index of the last row once the other selected frames are collapsed into the pressed one.
        int modifyBottom = (adapter.getItemCount() - (selectedCount-1)) - 1;
        listTop = Math.max(dropPosition - topCount, 0);

        // keep the drop position inside the list bounds
        int dropPos = Math.min(dropPosition, modifyBottom);
        pendingPosition = dropPos;

        adapter.setDragging(true);

        adapter.setDragRange(listTop, dropPosition);
        adapter.setDropPosition(dropPos);

        adapter.notifyItemMoved(listTop, dropPos);
        adapter.notifyItemRangeChanged(0, dropPos);
        adapter.notifyItemRangeChanged(dropPos+1, modifyBottom-dropPos);

        // The animator runs only when prepareDragOverlay found at least one other selected frame
        // to draw.
        if (overlayActive) {
            overlayAnimator.start();
        }


        // Explicit start is required because isLongPressDragEnabled returns false; it relies on
        // the helper attached in onCreateView.
        itemTouchHelper.startDrag(holder);



    }

    /**
     * Only records the hovered target and shifts the cells visually; the frames are reordered on
     * disk in moveFrames after release.
     */
    private void onItemMoved(int fromPos, int toPos) {
        pendingPosition = toPos;

        adapter.setDropPosition(pendingPosition);
        adapter.notifyItemMoved(fromPos, toPos);
    }

    /**
     * The overlay and dragging state are dropped first, then the selection is sent to moveFrames,
     * and only afterwards are the snapshot bitmaps recycled.
     */
    private void finishDrag() {
        overlayActive = false;
        overlayAnimator.stop();
        adapter.setDragging(false);

        moveFrames(pendingPosition, adapter.getSelectedFrames());
        recycleDragOverlay();
    }

    private FrameListAdapter.FrameListListener adapterListener = new FrameListAdapter.FrameListListener() {
        @Override
        public void onFrameClicked(int position, long frameId) {
            // The flag is reported and then cleared, so a later click reports only edits made
            // after this one.
            if(getActivity() instanceof FramesViewerHost) {
                ((FramesViewerHost)getActivity()).onFrameSelected(position, contentChanged);
            }

            contentChanged = false;
        }

        // Returns false when selection mode is already open and the pressed frame is not selected,
        // leaving the press to other handlers.
        @Override
        public boolean onFrameLongClicked(int position, long frameId, FrameListAdapter.FrameViewHolder holder) {
            boolean handled = true;

            // The first long press enters select mode with this frame checked and opens the action
            // mode.
            if (actionMode == null) {
                adapter.setSelectMode(true, false);

                holder.setChecked(true);
                adapter.setSelected(position, false);

                actionMode = toolbar.startActionMode(actionModeCallback);
            }
            else {
                // A long press on an already selected frame turns the whole selection into a drag.
                if (adapter.isSelected(position)) {
                    onItemDropped(holder);
                }
                else {
                    handled = false;
                }
            }

            return handled;
        }

        @Override
        public void onFrameSelectionChanged(int position, long frameId, boolean selected) {
            // Re-runs onPrepareActionMode so the title and menu match the new selection count.
            actionMode.invalidate();
        }
    };

    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        // Called when the action mode is created; startActionMode() was called
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Inflate a menu resource providing context menu items
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.action_mode_edit_frames, menu);

            return true;
        }

        // Called each time the action mode is shown. Always called after onCreateActionMode, but
        // may be called multiple times if the mode is invalidated.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            int selectedCount = adapter.getSelectedCount();

            // The title is just the number of selected frames.
            mode.setTitle("" + selectedCount);

            // Paste appears only while the clipboard holds frames; copyFrames nulls it before
            // copying and sets it only on success.
            menu.findItem(R.id.action_paste).setVisible(clipboard != null && clipboard.size() > 0);
            // Select all is hidden once every frame is already selected.
            menu.findItem(R.id.action_select_all).setVisible(selectedCount != adapter.getItemCount());

            // delete available when at least one frame selected
            menu.findItem(R.id.action_delete).setVisible(selectedCount > 0);

            // share if only one selected
            menu.findItem(R.id.action_share).setVisible(1 == selectedCount);

            return true;
        }

        // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean handled = true;

            int id = item.getItemId();
            if (id == R.id.action_copy) {
                copyFrames();
            }
            else if (id == R.id.action_paste_before) {
                pasteFrames(-1);
            }
            else if (id == R.id.action_paste_after) {
                pasteFrames(+1);
            }
            else if (id == R.id.action_new_frame_before) {
                insertFrame(-1);
            }
            else if (id == R.id.action_new_frame_after) {
                insertFrame(+1);
            }
            else if (id == R.id.action_select_all) {
                startSelection();
            }
            else if (id == R.id.action_delete) {

                deleteFrames();
            }
            else if (id == R.id.action_share) {
                //share selected frame
                shareFrames();
            }
            else {
                handled = false;
            }

            return handled;
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Cleared first so the rest of the fragment treats selection mode as over before the
            // adapter drops its checks.
            actionMode = null;

            adapter.clearSelection(false);
            adapter.setSelectMode(false, true);
        }
    };
    /**
     * Created in the constructor; as a Handler built without a Looper it runs on the looper of the
     * thread that constructed the fragment.
     */
    private OverlayAnimator overlayAnimator;
    /**
     * At most one undo snackbar is kept; showing a new one dismisses the old one.
     */
    private Snackbar snackbar;
    /**
     * Frames captured by the last successful copy, passed unchanged to pasteFrames.
     */
    private SparseArray<Long> clipboard;
    /**
     * listView and recyclerView are both set to the same grid in onCreateView; listView also
     * anchors the snackbar.
     */
    private RecyclerView listView;
    private RecyclerView recyclerView;
    private Toolbar toolbar;

    /**
     * Packs the arguments under the keys that onCreateView reads back; the opacities are stored
     * but onCreateView reads and discards them.
     */
    static FramesViewerFragment newInstance(long projectId, int showFramePos,
                                            float canvasRatio, int[] layerIds, float[] opacities) {
        Bundle args = new Bundle();
        args.putLong("project_id", projectId);
        args.putInt("show_frame_pos", showFramePos);
        args.putIntArray("layer_ids", layerIds);
        args.putFloatArray("layer_opacities", opacities);
        args.putFloat("frame_ratio", canvasRatio);

        FramesViewerFragment f = new FramesViewerFragment();
        f.setArguments(args);

        return f;
    }

    public FramesViewerFragment() {
        overlayAnimator = new OverlayAnimator();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_frames_viewer, container, false);

        Bundle args = getArguments();
        int showFramePos = args.getInt("show_frame_pos");
        projectId = args.getLong("project_id", -1);
        layerIds = args.getIntArray("layer_ids");
        args.getFloatArray("layer_opacities");
        float canvasRatio = args.getFloat("frame_ratio", 1.0f);

        toolbar = (Toolbar) v.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.frames_viewer_title);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any open selection is closed before the host is told the viewer is being left
                // without a chosen frame.
                if (actionMode != null) {
                    actionMode.finish();
                }
                if (getActivity() instanceof FramesViewerHost) {
                    ((FramesViewerHost) getActivity()).onFrameSelected(-1, contentChanged);
                }
            }
        });

        toolbar.inflateMenu(R.menu.action_bar_frames);
        toolbar.setOnMenuItemClickListener(toolbarMenuListener);

        RecyclerView framesView = (RecyclerView) v.findViewById(R.id.list);
        // The column count comes from an integer resource, so it can differ per screen
        // configuration.
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), getResources().getInteger(R.integer.frames_viewer_columns));
        framesView.setLayoutManager(layoutManager);
        recyclerView = framesView;

        VerticalRecyclerViewFastScroller fastScroller = (VerticalRecyclerViewFastScroller) v.findViewById(R.id.fast_scroller);
        fastScroller.setRecyclerView(framesView);
        // Hooks the fast scroller to scroll events so its thumb tracks the grid;
        // setOnScrollListener replaces any earlier listener.
        framesView.setOnScrollListener(fastScroller.getOnScrollListener());

        itemTouchHelper = new ItemTouchHelper(touchCallback);
        itemTouchHelper.attachToRecyclerView(framesView);

        FramesManager framesManager = null;
        if (getActivity() instanceof FramesViewerHost) {
            framesManager = ((FramesViewerHost) getActivity()).getFramesManager();
        }

        adapter = new FrameListAdapter(framesManager, adapterListener);
        adapter.setFrameRatio(canvasRatio);
        adapter.setLayerIds(layerIds);
        framesView.setAdapter(adapter);
        listView = framesView;

        // Show frame that was selected
        Bundle b = new Bundle();
        b.putInt("show_position", showFramePos);
        // Any loader id other than 3 is treated by onFramesLoaded as an initial load that scrolls
        // to show_position.
        startLoader(1, b);

        return v;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Dismissing fires the snackbar's onDismissed with a non-action event, so a pending undo
        // is given up and, for inserted frames, the cleanup task runs.
        if (snackbar != null) {
            snackbar.dismiss();
        }

    }

    @Override
    public boolean handlesBackPress() {
        if (actionMode != null) {
            actionMode.finish();
        }
        else {
            // treat the same as if toolbar back button was pressed
            if (getActivity() instanceof FramesViewerHost) {
                ((FramesViewerHost) getActivity()).onFrameSelected(-1, contentChanged);
            }
        }

        return true;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        onFramesLoaded(loader, data);
    }

    public void startLoader(int loaderId, Bundle args) {
        // restartLoader discards any load already running under the same id and starts again with
        // the new args.
        getLoaderManager().restartLoader(loaderId, args, this);
    }

    // Reload the frames
    public void reloadFrames() {
        getLoaderManager().restartLoader(3, null, this);
    }

    private void startSelection() {
        // An empty list never enters selection mode.
        if (adapter.getItemCount() > 0) {
            adapter.setSelectMode(true, false);
            adapter.setAllSelected(true);

            if (actionMode == null) {
                actionMode = toolbar.startActionMode(actionModeCallback);
            } else {
                actionMode.invalidate();
            }
        }
    }

    /**
     * Inserts one blank frame before the first or after the last selected frame, or at the list's
     * ends when nothing is selected; on success the list reloads and the snackbar offers undo, its
     * count taken from the result's code.
     */
    private void insertFrame(int direction) {
        int insertPosition;

        if (direction < 0) {
            insertPosition = getInsertBeforePosition();
        }
        else {
            insertPosition = getInsertAfterPosition();
        }

        FrameOperationTask task = new FrameOperationTask(getActivity(), new FrameOperationTask.ResultListener() {
            @Override
            public void onResult(int resultCode, FrameOperationTask.FrameTask result) {
                if (0 == resultCode) {
                    // reload frames when done
                    reloadFrames();

                    contentChanged = true;

                    showUndoSnackbar(getResources().getQuantityString(R.plurals.snackbar_message_frames_added,
                            result.getResultCode(), result.getResultCode()),
                            result.getUndoEvent());
                }
                else {
                    Toast.makeText(getActivity(), R.string.toast_error_inserting_new_frame, Toast.LENGTH_SHORT).show();
                }
            }
        }, false);

        task.insertFrame(projectId, insertPosition);

        Map<String, String> params = new HashMap<String, String>();
        params.put(AnalyticsEvents.KEY_POSITION, (direction < 0) ? "before" : "after");
        final String eventName = AnalyticsEvents.EVENT_INSERT_FRAME;
    }

    private void insertFramesBetween(int direction) {
        // The task's third argument is true when direction times the frame count exceeds 500, e.g.
        // more than 500 frames with direction +1.
        boolean warn = 500 < adapter.getItemCount() * direction;

        FrameOperationTask task = new FrameOperationTask(getActivity(), new FrameOperationTask.ResultListener() {
            @Override
            public void onResult(int resultCode, FrameOperationTask.FrameTask result) {
                if (0 == resultCode) {
                    // reload frames when done
                    reloadFrames();

                    contentChanged = true;

                    showUndoSnackbar(getResources().getQuantityString(R.plurals.snackbar_message_frames_added,
                            result.getResultCode(), result.getResultCode()),
                            result.getUndoEvent());
                }
                else {
                    Toast.makeText(getActivity(), R.string.toast_error_inserting_new_frame, Toast.LENGTH_SHORT).show();
                }
            }
        }, warn);

        // Only the project and direction are passed, not a position, so this works across the
        // whole project instead of at the selection.
        task.insertFrames(projectId, direction);

        Map<String, String> params = new HashMap<String, String>();
        params.put(AnalyticsEvents.KEY_POSITION, "inbetween");
        final String eventName = AnalyticsEvents.EVENT_INSERT_FRAME;
    }

    /**
     * Moves the given selection to position; on success the plural message count is the result's
     * own code, and a failure shows a toast without reloading.
     */
    private void moveFrames(int position, SparseArray<Long> positions) {
        FrameOperationTask task = new FrameOperationTask(getActivity(), new FrameOperationTask.ResultListener() {
            @Override
            public void onResult(int resultCode, FrameOperationTask.FrameTask result) {
                if (0 == resultCode) {
                    // reload frames when done
                    reloadFrames();

                    contentChanged = true;

                    showUndoSnackbar(getResources().getQuantityString(R.plurals.snackbar_message_frames_moved,
                            result.getResultCode(), result.getResultCode()),
                            result.getUndoEvent());
                }
                else {
                    Toast.makeText(getActivity(), R.string.toast_error_moving_frames, Toast.LENGTH_SHORT).show();
                }
            }
        }, false);

        task.moveFrames(projectId, position, positions);

        Map<String, String> params = new HashMap<String, String>();
        params.put(AnalyticsEvents.KEY_COUNT, "" + positions.size());
        final String eventName = AnalyticsEvents.EVENT_MOVE_FRAMES;
    }

    public void deleteFrames() {
        int frameCount = adapter.getSelectedCount();

        // More than 20 selected frames sets the task's warn flag.
        boolean warn = 20 < frameCount;

        FrameOperationTask task = new FrameOperationTask(getActivity(), new FrameOperationTask.ResultListener() {
            @Override
            public void onResult(int resultCode, FrameOperationTask.FrameTask result) {
                if (0 == resultCode) {
                    // reload frames when done
                    reloadFrames();

                    contentChanged = true;

                    showUndoSnackbar(getResources().getQuantityString(R.plurals.snackbar_message_frames_removed,
                            result.getResultCode(), result.getResultCode()),
                            result.getUndoEvent());
                }
                else {
                    Toast.makeText(getActivity(), R.string.toast_error_removing_frame, Toast.LENGTH_SHORT).show();
                }
            }
        }, warn);

        // Removes every frame in the current selection; the undo snackbar is shown only after the
        // task reports success.
        task.removeFrames(projectId, adapter.getSelectedFrames(), false);

        final String eventName = AnalyticsEvents.EVENT_DELETE_FRAMES;
    }

    private void copyFrames() {
        FrameOperationTask task = new FrameOperationTask(getActivity(), new FrameOperationTask.ResultListener() {
            @Override
            public void onResult(int resultCode, FrameOperationTask.FrameTask result) {
                if (0 == resultCode) {
                    // A successful copy replaces the clipboard, and both menus are refreshed so
                    // paste becomes visible.
                    clipboard = ((FrameOperationTask.CopyFramesTask) result).getClipboardFrames();

                    if (actionMode != null) {
                        actionMode.invalidate();
                    }

                    // The toolbar's own menu is separate from the action-mode menu, so its paste
                    // item is updated directly.
                    toolbar.getMenu().findItem(R.id.action_paste)
                            .setVisible(clipboard != null && clipboard.size() > 0);
                }
                else {
                    Log.e("FramesViewer", "Copy failed with error=" + resultCode);
                    Toast.makeText(getActivity(), R.string.toast_error_copy_failed, Toast.LENGTH_SHORT).show();
                }
            }
        }, true);

        // The previous clipboard is dropped before the copy starts, so a failed copy leaves
        // nothing to paste.
        clipboard = null;

        task.copyFrames(projectId, adapter.getSelectedFrames());

        final String eventName = AnalyticsEvents.EVENT_COPY_FRAMES;
    }

    /**
     * Inserts the clipboard frames before the first or after the last selected frame, using the
     * same position rules as insertFrame.
     */
    private void pasteFrames(int direction) {
        int insertPosition;

        if (direction < 0) {
            insertPosition = getInsertBeforePosition();
        }
        else {
            insertPosition = getInsertAfterPosition();
        }

        FrameOperationTask task = new FrameOperationTask(getActivity(), new FrameOperationTask.ResultListener() {
            @Override
            public void onResult(int resultCode, FrameOperationTask.FrameTask result) {
                if (0 == resultCode) {
                    // reload frames when done
                    reloadFrames();

                    contentChanged = true;

                    showUndoSnackbar(getResources().getQuantityString(R.plurals.snackbar_message_frames_pasted,
                            result.getResultCode(), result.getResultCode()),
                            result.getUndoEvent());
                }
                else {
                    Log.e("FramesViewer", "Paste failed with error=" + resultCode);
                    Toast.makeText(getActivity(), R.string.toast_error_paste_failed, Toast.LENGTH_SHORT).show();
                }
            }
        }, true);


        task.pasteFrames(projectId, insertPosition, clipboard);

        Map<String, String> params = new HashMap<String, String>();
        params.put(AnalyticsEvents.KEY_POSITION, (direction < 0) ? "before" : "after");
        final String eventName = AnalyticsEvents.EVENT_PASTE_FRAMES;
    }

    /**
     * Share is visible only with exactly one frame selected, so index 0 of the selection is that
     * frame.
     */
    private void shareFrames() {
        FrameOperationTask task = new FrameOperationTask(getActivity(), new FrameOperationTask.ResultListener() {
            @Override
            public void onResult(int resultCode, FrameOperationTask.FrameTask result) {

                if (0 == resultCode) {
                    FrameOperationTask.LoadFrameTask frameTask = (FrameOperationTask.LoadFrameTask) result;
                    // The rendered frame's output URI is shared as a PNG.
                    ShareHelper.share(getActivity(), null, null,
                            "AnimationMaker project frame", frameTask.getOutputUri(), "image/png");
                }
                else {
                    Log.e("FramesViewer", "Share failed with error=" + resultCode);
                    Toast.makeText(getActivity(), String.format(getActivity().getString(
                            R.string.toast_project_generic_error), resultCode), Toast.LENGTH_LONG).show();
                }
            }
        }, true);

        // The selection's value is passed as the frame id and its key as the position, with the
        // layer ids used for rendering.
        task.loadFrame(projectId, adapter.getSelectedFrames().valueAt(0), adapter.getSelectedFrames().keyAt(0), layerIds);

        final String eventName = AnalyticsEvents.EVENT_SHARE_FRAMES;
    }

    /**
     * Shows a single undo snackbar for an edit. The undo button does nothing itself; the decision
     * is made when the snackbar is dismissed: event 1, the action dismissal, runs the undo, and
     * any other dismissal keeps the edit, cleaning up after inserted frames.
     */
    private void showUndoSnackbar(String message, final FrameOperationTask.UndoEvent undoEvent) {
        // Captured when the snackbar is built, so the undo and cleanup tasks use this context
        // rather than a later getContext() call.
        final Context context = getContext();

        if (snackbar != null) {
            // Dismissing the previous snackbar runs its onDismissed, which settles its edit before
            // this one replaces it.
            snackbar.dismiss();
        }

        snackbar = Snackbar.make(listView, message, Snackbar.LENGTH_LONG);
        snackbar.setAction(R.string.snackbar_action_undo, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // handled when the snackbar is dismissed
            }
        });
        snackbar.setCallback(new Snackbar.Callback() {
            // Guards against acting on a snackbar that was never shown, and makes the dismissal
            // handling run once.
            boolean shown = false;

            @Override
            public void onShown(Snackbar snackbar) {
                shown = true;
            }

            @Override
            public void onDismissed(Snackbar snackbar, int event) {
                if (shown) {
                    shown = false;

                    // dismissed through the undo action
                    if (1 == event) {
                        FrameOperationTask task;

                        task = new FrameOperationTask(context, new FrameOperationTask.ResultListener() {
                            @Override
                            public void onResult(int resultCode, FrameOperationTask.FrameTask result) {
                                if (0 != resultCode) {
                                    Toast.makeText(getActivity(),
                                            String.format(getString(R.string.toast_project_generic_error),
                                                    resultCode), Toast.LENGTH_LONG).show();
                                }
                                else {
                                    // A successful undo changes the frames, so the list reloads
                                    // and the host will be told content changed.
                                    reloadFrames();

                                    contentChanged = true;
                                }
                            }
                        }, false);

                        task.undo(undoEvent);
                    }
                    else {
                        // Only undo events for inserted frames need a cleanup call once the undo
                        // is given up; it runs with a null listener and its result is not
                        // reported.
                        if (undoEvent instanceof FrameOperationTask.RemoveInsertedFramesUndo) {
                            FrameOperationTask task = new FrameOperationTask(context, null, false);
                            task.cleanUp(projectId);
                        }
                    }
                }
            }
        });

        snackbar.setActionTextColor(getResources().getColor(R.color.colorAccent));
        snackbar.show();
    }

    private int getFirstSelected() {
        return adapter.getFirstSelectedPosition();
    }

    private int getLastSelected() {
        return adapter.getLastSelectedPosition();
    }

    /**
     * First selected position, or 0 when nothing is selected or the adapter returns a negative
     * index; selection {3,6} gives 3.
     */
    private int getInsertBeforePosition() {
        int insertBefore = 0;

        if (adapter.hasSelection()) {
            insertBefore = getFirstSelected();
            insertBefore = (insertBefore >= 0)? insertBefore : 0;
        }

        return insertBefore;
    }

    /**
     * One past the last selected position, or the frame count (append) without a selection;
     * selection {3,6} gives 7, and no selection in a 12-frame list gives 12.
     */
    private int getInsertAfterPosition() {
        int insertAfter;

        if (adapter.hasSelection()) {
            insertAfter = getLastSelected();
            insertAfter = (insertAfter >= 0)? (insertAfter+1) : adapter.getItemCount();
        }
        else {
            insertAfter = adapter.getItemCount();
        }

        return insertAfter;
    }

    /**
     * Animates the drag snapshots with self-posted messages about every 10 ms over 400 ms, moving
     * each one from its grid position toward the dragged cell and invalidating the list each tick
     * so onChildDrawOver redraws. stop() only clears running, so a queued message runs once more
     * without posting another.
     */
    private class OverlayAnimator extends Handler {

        private static final long ANIMATION_DURATION = 400L;

        private long startTime;
        private boolean running;

        public void start() {
            startTime = System.currentTimeMillis();
            running = true;
            sendEmptyMessage(1);
        }

        public void stop() {
            running = false;
        }

        @Override
        public void handleMessage(Message msg) {

            long diff = System.currentTimeMillis() - startTime;
            // Fraction of the animation elapsed, capped at 1; e.g. 200 ms gives 0.5.
            float delta = Math.min(1.0f, diff / (float)ANIMATION_DURATION);
            int dx, dy;

            // At the end the overlay is turned off, so only the dragged cell stays visible;
            // missing bitmaps end it early.
            if (delta == 1.0f || dragBitmaps == null || dragBitmaps.length == 0) {
                running = false;
                overlayActive = false;
            }
            else {
                // move the overlay bitmaps toward the drag position
                for (int i=0; i<dragBitmaps.length; i++) {
                    // Linear interpolation from the grid position to dragRect; e.g. start (0,300),
                    // target (200,100) at delta 0.5 gives (100,200).
                    dx = dragRect.left - targetOffsets[i][0];
                    dy = dragRect.top - targetOffsets[i][1];

                    currentOffsets[i][0] = (int)(dx * delta + targetOffsets[i][0]);
                    currentOffsets[i][1] = (int)(dy * delta + targetOffsets[i][1]);
                }
            }
            // Invalidating the list triggers its item decorations, which includes the
            // ItemTouchHelper's overlay drawing.
            listView.postInvalidate();
            if (running) {
                sendEmptyMessageDelayed(1, 10);
            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Every loader id builds the same loader for this project; the args are kept so
        // onFramesLoaded can read show_position back.
        return new FramesCursorLoader(getActivity().getApplicationContext(),
                "_id,frameNumber", projectId, args);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The adapter drops the cursor before the loader releases it.
        adapter.setCursor(null , true);
    }

    /**
     * A null cursor also clears the adapter. Id 3 only swaps the cursor, any other id also scrolls
     * to the show_position from the loader's args, and an open action mode is refreshed because
     * the frame count may have changed.
     */
    public void onFramesLoaded(Loader<Cursor> loader, Cursor cursor) {
        int id = loader.getId();
        FramesCursorLoader cursorLoader = (FramesCursorLoader) loader;
        // NOTE: cursor can be null here

        if (null == cursor) {
            Log.e("FramesViewer", "onLoadFinished() -> Have no data must Got null cursor? What!?");
            adapter.setCursor(cursor, true);
        }
        else {
            switch(id) {
                case 3:
                    adapter.setCursor(cursor, true);
                    break;

                default:
                    // Bundle.getInt returns 0 when the key is missing, so such a load scrolls to
                    // the top.
                    int position = cursorLoader.getArgs().getInt("show_position");
                    adapter.setCursor(cursor, true);
                    recyclerView.scrollToPosition(position);
                    break;
            }

            if (actionMode != null) {
                actionMode.invalidate();
            }
        }
    }
}
