/*
 * Connects a CanvasView to stored frames and layers: it saves the active layer's bitmap, loads the
 * layers around it and shows single-frame stills or looping playback. Canvas loads, stills and
 * frame additions are queued as messages on a background HandlerThread that works on the shared
 * Workspace under its lock, and completions are posted back to a handler bound to the constructing
 * thread. A separate playback thread holds that same lock for the whole run, so every path that
 * saves or changes frames stops playback before saving. CanvasState records which frame and layers
 * are shown and what is dirty, while pendingRefresh, suspended, frameLocked and layerLocked decide
 * when touch and draw input are re-enabled.
 */
package com.brivivia.video3d.maker.canvas.helper;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import com.brivivia.video3d.maker.App;
import com.brivivia.video3d.maker.canvas.CanvasView;
import com.brivivia.video3d.maker.canvas.ToolManager;
import com.brivivia.video3d.maker.canvas.Workspace;
import com.brivivia.video3d.maker.clipboard.BitmapSnapshot;
import com.brivivia.video3d.maker.clipboard.Clipboard;
import com.brivivia.video3d.maker.clipboard.Snapshot;
import com.brivivia.video3d.maker.projects.FileStorage;
import com.brivivia.video3d.maker.projects.ProjectsManager;
import com.brivivia.video3d.maker.util.FrameTimer;
import com.vblast.fclib.io.FramesManager;
import com.vblast.fclib.io.ImageInfo;
import com.vblast.fclib.layers.Layer;
import com.vblast.fclib.layers.LayersManager;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class CanvasHelper
{

    private static final String TAG = "CanvasHelper";

    /**
     * What the worker handler is asked to do; each kind is handled in the order it was queued.
     */
    private static final int MSG_INTERNAL_CANVAS_REFRESH = 100;
    private static final int MSG_INTERNAL_PREVIEW = 101;
    private static final int MSG_INTERNAL_PASTE = 102;

    /**
     * Results posted back to the notify handler.
     */
    private static final int MSG_REFRESH_COMPLETE = 200;
    private static final int MSG_SAVE_COMPLETE = 201;
    private static final int MSG_FRAME_LAYER_UPDATED = 202;

    /**
     * Playback progress report carrying the frame number and measured frames per second.
     */
    private static final int MSG_PREVIEW_MESSAGE = 1000;

    /**
     * Bits combined in RefreshRequest.flags; a refresh with the bottom layers and the frame layer
     * dirty carries 1 | 4 = 5.
     */
    private static final int DIRTY_BOTTOM = 1;
    private static final int DIRTY_TOP = 2;
    private static final int DIRTY_FRAME = 4;

    /**
     * Values of PasteRequest.mode, chosen by the caller of addFrame.
     */
    private static final int FRAME_ADD_MODE_ADD = 0;
    private static final int FRAME_ADD_MODE_DUPE = 1;
    private static final int FRAME_ADD_MODE_PASTE = 2;

    /**
     * Codes passed to onSaveResult after an add, duplicate or paste.
     */
    private static final int SAVE_CANVAS_SUCCESS = 0;
    private static final int STATUS_ERROR_DB_NOT_OPEN = -202;

    private final LayersManager layersManager;

    /**
     * Frames manager.
     */
    private final FramesManager framesManager;
    /**
     * Canvas view.
     */
    private CanvasView canvasView;

    /**
     * Set through setListener; the playback paths check it for null before calling it.
     */
    private CanvasHelperListener listener;

    /**
     * Keeps the state of the displayed frame/layers.
     */
    private final CanvasState canvasState;

    /**
     * Plays the movie preview on its own thread.
     */
    final private PreviewThread previewThread;

    /**
     * Worker thread.
     */
    final private CanvasWorkerHandler workerHandler;

    /**
     * Delivers results on the thread that created the helper.
     */
    final private NotifyHandler notifyHandler;

    
    /**
     * Set while a canvas load is pending; the canvas view is resumed once the refresh completes.
     */
    private boolean pendingRefresh;

    /**
     * When the canvas is refreshing no drawing tasks should be allowed.
     */
    private boolean frameLocked;

    /**
     * When a locked layer flag is set no drawing input should be allowed.
     */
    private boolean layerLocked;

    /**
     * Used for the layer save directory, frame inserts and the playback frame query.
     */
    private long projectId;

    /**
     * Whether the canvas view is currently suspended.
     */
    private boolean suspended;

    /**
     * Frame bitmaps will be stored in this directory.
     */
    private File saveDirectory;


    /**
     * Project layers listener.
     */
    private LayersManager.OnLayersManagerListener layersListener = new LayersManager.OnLayersManagerListener()
    {
        // Runs before the layer set changes, so pending edits are written under the layer that is
        // still active.
        @Override
        public void onPreLayerChanges(LayersManager layersManager)
        {
            // Save current canvas
            saveCanvas();
        }

        @Override
        public void onPostLayerChanges(LayersManager layersManager, int changes)
        {
            boolean visibleLayerChanged = false;
            boolean visibleLayerPositionChanged = false;
            boolean refreshCanvas = false;

            // Bits 0x01 to 0x10 all count as visible-layer changes, and 0x10 also means the active
            // layer's position changed. For example changes = 0x10 sets both flags and queues a
            // single refresh, while changes = 0x02 only rebuilds the visible layer lists.
            visibleLayerChanged = (changes & 0x1f) != 0;
            visibleLayerPositionChanged = (changes & 0x10) != 0;

            // The active layer is looked up again by its number, and drawing is blocked when it is
            // locked or hidden.
            if (visibleLayerPositionChanged)
            {
                int activeLayerNumber = layersManager.getActiveLayerNumber();

                Layer activeLayerData = layersManager.getLayerByPosition(activeLayerNumber);
                canvasState.setActiveLayer(activeLayerData.id, activeLayerNumber, activeLayerData.visible);

                refreshCanvas = true;
                setLayerLocked(activeLayerData.locked || !activeLayerData.visible);
            }

            if (visibleLayerChanged)
            {
                canvasState.setVisibleLayers(layersManager.getVisibleLayers(),
                        layersManager.getBottomVisibleLayers(), layersManager.getTopVisibleLayers());
                refreshCanvas = true;
            }

            if (refreshCanvas)
            {
                workerHandler.refreshCanvas();
            }
        }

        @Override
        public void onLayerChanged(LayersManager layersManager, int layerId, int changes)
        {
            boolean visibilityChanged = false;
            boolean layerLockChanged = false;
            boolean refreshNeeded = false;

            // Bit 0x20 marks a visibility change and bit 0x40 a lock change.
            visibilityChanged = (changes & 0x20) != 0;
            layerLockChanged = (changes & 0x40) != 0;

            // Saving first keeps unsaved strokes, since the refresh that follows may reload the
            // frame layer into the workspace.
            if (layerLockChanged)
            {
                saveCanvas();

                canvasState.setVisibleLayers(layersManager.getVisibleLayers(),
                        layersManager.getBottomVisibleLayers(), layersManager.getTopVisibleLayers());
                refreshNeeded = true;
            }

            // Only the active layer affects input locking; a visibility change by itself updates
            // the lock state here without queuing a refresh.
            if ((visibilityChanged || layerLockChanged) && (layerId == canvasState.getActiveLayerId()))
            {
                Layer layerData = layersManager.getLayerById(layerId);

                canvasState.setActiveLayer(layerId,
                        layersManager.getActiveLayerNumber(), layerData.visible);

                setLayerLocked(layerData.locked || !layerData.visible);
            }

            if (refreshNeeded)
            {
                workerHandler.refreshCanvas();
            }

        }
    };

    /**
     * Public constructor.
     */
    public CanvasHelper(final CanvasView canvasView, final LayersManager layersMgr, final FramesManager framesMgr)
    {
        // The listener is registered for the helper's lifetime and sends layer changes into
        // saveCanvas and the worker refresh.
        layersManager = layersMgr;
        layersManager.addOnLayersManagerListener(layersListener);

        framesManager = framesMgr;
        canvasState = new CanvasState();

        this.canvasView = canvasView;

        // The thread is started before its looper is taken, since getLooper waits for a started
        // thread. Because NotifyHandler and the playback handler use the no-argument Handler
        // constructor, this constructor must run on a thread that has a Looper.
        HandlerThread thread = new HandlerThread("BackgroundHandler", Process.THREAD_PRIORITY_DEFAULT);
        thread.setDaemon(false);
        thread.start();

        workerHandler = new CanvasWorkerHandler(thread.getLooper());
        notifyHandler = new NotifyHandler();
        previewThread = new PreviewThread();
    }

    /**
     * Sets the frame bitmaps save directory
     *
     * @param saveDir A valid directory.
     */
    public void setSaveDirectory(final File saveDir)
    {
        // saveCanvas passes this to FileStorage.getLayerDir as the parent of each layer's
        // directory, so it must be set before the first save.
        saveDirectory = saveDir;
    }


    /**
     * Playback is joined first, so its lock is released before the view goes away. Quitting the
     * looper discards any worker messages still queued.
     */
    public void release()
    {
        previewThread.stop();

        canvasView.release();

        workerHandler.getLooper().quit();
    }

    public void setListener(final CanvasHelperListener l)
    {
        listener = l;
    }

    public void setToolsState(final String toolsState)
    {
        canvasView.restoreState(toolsState);
    }

    public void setProjectId(final long projectId)
    {
        this.projectId = projectId;
    }

    public int allocateLayers(final int width, final int height)
    {
        return canvasView.allocateLayers(width, height);
    }

    public void setBackground(final Drawable bg)
    {
        canvasView.setCanvasBackground(bg);
    }

    public String getToolsState()
    {
        return canvasView.saveState();
    }

    public void resetZoom()
    {
        canvasView.resetZoom();
    }

    /**
     * @param flags Input flags to set
     * @param mask Mask of the input flags given: 1 finger, 2 stylus, 4 finger pressure, 8 stylus pressure
     */
    public void setInputFlags(final int flags, final int mask)
    {
        canvasView.setInputFlags(flags, mask);
    }

    public void showFrame(final long projectFrameId)
    {
        // Cleared so a canvas load that is still in flight does not resume touch over the still
        // that is about to be shown.
        pendingRefresh = false;

        // stop() resumes the canvas; requestPreview then suspends it again and queues a still of
        // projectFrameId. Playback holds the workspace lock until it ends, so it stops before the
        // save.
        previewThread.stop();
        saveCanvas();

        workerHandler.requestPreview(projectFrameId);
    }

    /**
     * Loads the specified frame into the canvas.
     *
     * @param projectFrameId Database frame id.
     * @param frameNumber Frame number, must exist.
     */
    public void loadCanvas(final long projectFrameId, final int frameNumber)
    {
        Log.d(TAG, "loadCanvas() -> frameId=" + projectFrameId + " frameNumber=" + frameNumber);

        // Stop playback before saving: the playback loop holds the workspace lock until it ends,
        // so saveCanvas would wait on it.
        previewThread.stop();

        saveCanvas();

        // The frame is switched only after the save, because saveCanvas writes under the state's
        // current frame id; doing it the other way round would store the old frame's pixels under
        // the new id.
        canvasState.setFrame(projectFrameId, frameNumber);
        workerHandler.refreshPending();
    }

    /**
     * Add a frame to the current project.
     *
     * @param frameNumber Position.
     * @param copyFrameId Frame id to copy from
     * @param mode Copy mode {@code FRAME_ADD_MODE_XXX}.
     */
    public void addFrame(final int frameNumber, final long copyFrameId, final int mode)
    {
        // The worker inserts the frame and posts a SaveResult, and the notify handler then loads
        // that new frame through loadCanvas.
        saveCanvas();
        workerHandler.requestAddFrame(frameNumber, copyFrameId, mode);
    }

    /**
     * Saves the current canvas to disk if it was modified.
     */
    public void saveCanvas()
    {
        // Runs on the calling thread and blocks until it holds the workspace lock, so no refresh,
        // still or paste can touch the bitmaps during the write.
        final CanvasState state = canvasState;
        Workspace workspace = canvasView.getCanvasSync();

        if (canvasView.checkHistoryDirty(true))
        {
            Log.w(TAG, "saveCanvas() -> Saving canvas!");

            // A frame id of 0 or less means no frame is loaded, so nothing is written.
            if (0 < state.getFrameId())
            {
                // A hidden active layer is never written.
                if (state.isActiveLayerVisible())
                {
                    boolean success = false;

                    try
                    {
                        workspace.lock();
                    } catch (InterruptedException e)
                    {
                        // If the lock wait is interrupted, the method returns without saving and
                        // without notifying.
                        Log.e(TAG, "saveCanvas() -> Failed to acquire lock!");
                        return;
                    }

                    try
                    {
                        // The directory path uses the project id, while the layer is saved
                        // under the state's frame id.
                        final File parentDir = FileStorage.getLayerDir(saveDirectory, projectId, state.getActiveLayerId());

                        if (!parentDir.exists())
                            parentDir.mkdirs();

                        success = framesManager.saveFrameLayer(
                                state.getFrameId(),
                                state.getActiveLayerId(), workspace.frameBitmap);

                        if (!success)
                            Log.e(TAG, "Save canvas failed!");
                    } finally
                    {
                        workspace.unlock();
                    }


                    // The listener is notified only after the lock is released and only when the
                    // save reported success; delivery happens on the notify handler's thread.
                    if (success)
                    {
                        final int frameNumber = state.getFrameNumber();

                        notifyHandler.notifyFrameLayerUpdated(frameNumber,
                                state.getFrameId(),
                                state.getActiveLayerId()
                        );
                    }
                }
            }
        } else
        {
            Log.w(TAG, "saveCanvas() -> Nothing to save!");
        }
    }

    public void reloadCanvas()
    {
        canvasState.invalidate();
        workerHandler.refreshCanvas();
    }

    public void setOnionVisible(boolean visible)
    {
        // A refresh is queued only when the state reports that the onion visibility actually
        // changed.
        if (canvasState.setOnionVisible(visible))
        {
            workerHandler.refreshCanvas();
        }
    }

    public void setOnionFrames(final long[] beforeFrameIds, final float[] beforeAlpha,
                             final long[] afterFrameIds, final float[] afterAlpha,
                             final boolean refresh)
    {
        // Refreshes only when the onion frames changed and refresh is true.
        if (canvasState.setOnionFrames(beforeFrameIds, beforeAlpha, afterFrameIds, afterAlpha) && refresh)
            workerHandler.refreshCanvas();
    }

    public void startPreview(final int framesPerSecond)
    {
        // Playback holds the workspace lock for its whole run, so the canvas is saved before it
        // starts rather than while it runs.
        saveCanvas();
        previewThread.start(framesPerSecond);
    }

    public void stopPreview()
    {
        previewThread.stop();
    }

    public boolean isPreviewing()
    {

        // isRunning() stays true from start() until stop() joins the thread, even if the playback
        // loop has already ended on its own.
        return previewThread == null ? false : previewThread.isRunning();
    }

    public int getFrameNumber()
    {
        return canvasState.getFrameNumber();
    }

    public void undo()
    {
        canvasView.undo();
    }

    public void redo()
    {
        canvasView.redo();
    }

    public ToolManager getToolManager()
    {
        return canvasView.getToolManager();
    }

    /**
     * Touch is disabled without invalidating; the suspended flag makes repeated calls harmless.
     */
    private void suspendCanvas()
    {
        if (!suspended)
        {
            canvasView.setTouchDisabled(true, false);
            suspended = true;
        }
    }

    /**
     * stop() passes true so the edited canvas redraws after playback, while refresh completion
     * passes false because it invalidates the canvas itself right after.
     */
    private void resume(final boolean invalidate)
    {
        if (suspended)
        {
            canvasView.setTouchDisabled(false, invalidate);
            suspended = false;
        }
    }

    /**
     * Draw input stays disabled while either lock is set: with layerLocked true, clearing
     * frameLocked still leaves input off. The view is called only when a flag changes.
     */
    private void setLayerLocked(final boolean locked)
    {
        if (locked != layerLocked)
        {
            layerLocked = locked;
            canvasView.setDrawInputDisabled(layerLocked || frameLocked);
        }
    }

    private void setFrameLocked(final boolean locked)
    {
        if (locked != frameLocked)
        {
            frameLocked = locked;
            canvasView.setDrawInputDisabled(layerLocked || frameLocked);
        }
    }

    /**
     * Receives canvas helper events.
     */
    public interface CanvasHelperListener
    {
        public void onPreviewStarting();

        /**
         * @param resultCode Result code {@code SAVE_CANVAS_SUCCESS} or {@code STATUS_ERROR_DB_NOT_OPEN}.
         */
        public void onSaveResult(int resultCode, int frameNumber, long frameId);

        public void onFrameLayerUpdated(int frameNumber, long frameId, long layerId);

        /**
         * Report a frame update while movie playing.
         */
        public void onPreviewFrame(long frame, long fps);

        public void onPreviewStopped();
    }

    /**
     * Runs the queued canvas work on the background thread.
     */
    final class CanvasWorkerHandler extends Handler
    {

        public CanvasWorkerHandler(Looper looper)
        {
            super(looper);
        }

        /**
         * Queues a refresh of the dirty canvas layers and drops any pending preview.
         */
        public void refreshCanvas()
        {
            // Builds a RefreshRequest from whatever the state marks as dirty, then hands it to the
            // worker thread. Refresh requests are not merged, so each call queues its own load.
            final CanvasState state = canvasState;

            if (state.isValid())
            {
                RefreshRequest data = new RefreshRequest();

                if (state.checkBottomDirty(true))
                {
                    data.flags |= DIRTY_BOTTOM;
                    data.bottomInfos = state.getBottomInfos();
                }

                if (state.checkTopDirty(true))
                {
                    data.flags |= DIRTY_TOP;
                    data.topInfos = state.getTopInfos();
                }

                if (state.checkFrameDirty(true))
                {
                    Layer layerData = layersManager.getLayerByPosition(layersManager.getActiveLayerNumber());

                    data.flags |= DIRTY_FRAME;

                    // For a hidden active layer frameId stays 0, so applyRefresh clears the frame
                    // layer instead of loading it.
                    if (layerData.visible)
                    {
                        data.frameId = state.getFrameId();
                        data.layerId = state.getActiveLayerId();
                    }
                }
                
                // The history id is set here on the caller's thread, before the worker loads the
                // new content.
                canvasView.setCanvasHistoryId(state.getHistoryId());

                // Otherwise a queued still would run after this refresh and put the preview bitmap
                // back on screen.
                this.removeMessages(MSG_INTERNAL_PREVIEW);

                this.sendMessage(this.obtainMessage(MSG_INTERNAL_CANVAS_REFRESH, data));
                // Drawing stays blocked until MSG_REFRESH_COMPLETE clears this lock on the notify
                // thread.
                setFrameLocked(true);
            } else
            {
                // In this case nothing is queued and the frame lock is left unchanged.
                Log.w(TAG, "refreshCanvas() -> Invalid state");
            }
        }

        /**
         * Set the pending refresh flag and calls {@code refreshCanvas()} to replace the
         * message queue.
         */
        public void refreshPending()
        {
            pendingRefresh = true;
            refreshCanvas();
        }

        public void requestPreview(final long projectFrameId)
        {
            // Touch is suspended for the still, and pendingRefresh is cleared so a refresh
            // completing later does not resume it.
            pendingRefresh = false;
            suspendCanvas();

            // Only the latest still is loaded; an earlier one that has not started yet is dropped.
            this.removeMessages(MSG_INTERNAL_PREVIEW);

            List<Layer> visibleLayers = layersManager.getVisibleLayers();
            int layersCount = visibleLayers.size();
            // Entry 0 is the background (frame 0, layer -1, full opacity), followed by one entry
            // per visible layer in list order, so two visible layers give three entries.
            ImageInfo[] imageInfos = new ImageInfo[layersCount + 1];

            // background layer
            imageInfos[0] = new ImageInfo(
                    0, -1, 1.0f
            );

            for (int i = 0; i < layersCount; ++i)
            {
                imageInfos[i + 1] = new ImageInfo(
                        projectFrameId,
                        visibleLayers.get(i).id,
                        visibleLayers.get(i).opacity
                );
            }

            this.sendMessage(this.obtainMessage(MSG_INTERNAL_PREVIEW, imageInfos));
        }

        /**
         * Add a frame.
         */
        public void requestAddFrame(final int frameNumber, final long copyFrameId, final int mode)
        {
            PasteRequest data = new PasteRequest();
            data.frameNumber = frameNumber;
            data.frameId = copyFrameId;
            data.mode = mode;

            // The active layer id is read now, on the caller's thread, not when the worker runs.
            data.layerId = canvasState.getActiveLayerId();

            // A snapshot of the bitmap type passes to the request, and processAddFrame releases it
            // after use; any other snapshot is released here. If no usable snapshot is found, the
            // paste still inserts an empty frame.
            if (FRAME_ADD_MODE_PASTE == mode)
            {
                Snapshot snapshot = Clipboard.getSnapshot();

                if (null != snapshot)
                {
                    // 10 is the bitmap snapshot type
                    if (10 == snapshot.getType())
                        data.clipboardData = snapshot;
                    else
                    {
                        snapshot.release();

                        Log.w(TAG, "addFrame() -> No valid clipboard data to paste!");
                    }
                } else
                {
                    Log.w(TAG, "addFrame() -> Clipboard is empty!");
                }
            }

            this.sendMessage(this.obtainMessage(MSG_INTERNAL_PASTE, data));
        }

        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case MSG_INTERNAL_CANVAS_REFRESH:
                    // Completion is sent even when applyRefresh could not lock, so the frame lock
                    // is always cleared. refreshCanvas never sets arg1, so the reason is 0.
                    applyRefresh((RefreshRequest) msg.obj);
                    notifyHandler.notifyRefreshComplete(msg.arg1);
                    break;

                case MSG_INTERNAL_PREVIEW:
                    applyPreview((ImageInfo[]) msg.obj);
                    break;

                case MSG_INTERNAL_PASTE:
                    processAddFrame((PasteRequest) msg.obj);
                    break;

                default:
                    super.handleMessage(msg);
            }
        }

        /**
         * Loads in the order bottom, top, frame, all under the workspace lock; an interrupted lock
         * wait skips the whole load.
         */
        private void applyRefresh(final RefreshRequest data)
        {
            final Workspace workspace = canvasView.getCanvasSync();

            try
            {
                workspace.lock();
            } catch (InterruptedException e)
            {
                Log.e(TAG, "internalRefreshCanvas() -> Failed to acquire lock!");
                return;
            }

            try
            {
                if ((data.flags & DIRTY_BOTTOM) != 0)
                {
                    // A null bottomInfos leaves the base layer untouched, whereas a null topInfos
                    // clears the top layer.
                    if (null != data.bottomInfos)
                    {
                        if (!framesManager.loadImages(data.bottomInfos, workspace.baseLayer, true))
                        {
                            Log.e(TAG, "internalRefreshCanvas() -> REFRESH BOTTOM LAYER");
                        }
                    }
                }

                if ((data.flags & DIRTY_TOP) != 0)
                {
                    // 1 is the top layer
                    if (null == data.topInfos)
                        workspace.setLayerBitmap(1, null, false);
                    else
                    {

                        if (!framesManager.loadImages(data.topInfos, workspace.topLayer, true))
                        {
                            Log.e(TAG, "internalRefreshCanvas() -> REFRESH TOP LAYER");
                        }
                    }
                }

                // The frame layer is cleared when there is no frame to load or the load fails, so
                // content from the previous frame does not stay behind.
                if ((data.flags & DIRTY_FRAME) != 0)
                {
                    // 2 is the frame layer
                    if (0 < data.frameId)
                    {
                        if (!framesManager.loadFrameLayer(data.frameId, data.layerId, workspace.frameBitmap))
                        {
                            workspace.setLayerBitmap(2, null, false);
                        }
                    } else
                        workspace.setLayerBitmap(2, null, false);
                }
            } finally
            {
                workspace.unlock();
            }
        }

        /**
         * The preview bitmap is shown even when loading fails, so a failed still still replaces
         * the canvas view.
         */
        private void applyPreview(final ImageInfo[] imageInfos)
        {
            final Workspace workspace = canvasView.getCanvasSync();

            try
            {
                workspace.lock();
            } catch (InterruptedException e)
            {
                Log.e(TAG, "loadPreviewFrame() -> Failed to acquire lock!");
                return;
            }

            try
            {
                if (!framesManager.loadImages(imageInfos, workspace.previewBitmap, false))
                {
                    Log.e(TAG, "PreviewHandler() -> failed to load images");
                }

                workspace.showBitmap(workspace.previewBitmap, false);
            } finally
            {
                workspace.unlock();
            }
        }

        /**
         * Adds, duplicates or pastes a frame.
         */
        public void processAddFrame(final PasteRequest data)
        {
            final SaveResult result = new SaveResult();
            result.resultCode = SAVE_CANVAS_SUCCESS;
            result.frameId = 0;

            final SQLiteDatabase db = App.getDatabase();

            if (null != db && db.isOpen())
            {
                if (FRAME_ADD_MODE_ADD == data.mode)
                {
                    result.frameId = ProjectsManager.insertFrame(db, projectId, data.frameNumber + 1);
                } else if (FRAME_ADD_MODE_DUPE == data.mode)
                {
                    result.frameId = ProjectsManager.cloneFrame(db, framesManager, projectId, data.frameId, data.frameNumber + 1);
                } else if (FRAME_ADD_MODE_PASTE == data.mode)
                {
                    result.frameId = ProjectsManager.insertFrame(db, projectId, -1);

                    if (null != data.clipboardData)
                    {
                        if (data.clipboardData instanceof BitmapSnapshot)
                        {
                            final BitmapSnapshot snapshot = (BitmapSnapshot) data.clipboardData;

                            BitmapHelper pasteData = snapshot.getBitmap();

                            if (null != pasteData)
                            {
                                RectF pasteRegion = snapshot.getBounds();
                                Matrix m = snapshot.getMatrix();

                                // A snapshot without bounds is drawn at its own size; a 200x100
                                // bitmap gets the region (0,0,200,100).
                                if (null == pasteRegion)
                                {
                                    pasteRegion = new RectF(0, 0, pasteData.getBitmap().getWidth(), pasteData.getBitmap().getHeight());
                                }

                                final Workspace workspace = canvasView.getCanvasSync();

                                final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

                                try
                                {
                                    workspace.lock();
                                } catch (InterruptedException e)
                                {
                                    Log.e(TAG, "internalRefreshCanvas() -> Failed to acquire lock!");
                                    return;
                                }

                                try
                                {
                                    // Configure canvas and draw the paste output
                                    final Canvas pasteCanvas = new Canvas(workspace.previewBitmap);
                                    pasteCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

                                    pasteCanvas.save();

                                    if (null != m)
                                        pasteCanvas.setMatrix(m);

                                    pasteCanvas.drawBitmap(pasteData.getBitmap(), null, pasteRegion, paint);
                                    pasteCanvas.restore();

                                    // then save it as the frame layer
                                    if (!framesManager.saveFrameLayer(result.frameId, (int) data.layerId, workspace.previewBitmap))
                                        Log.e(TAG, "Unable to save frame layer!");

                                } finally
                                {
                                    workspace.unlock();
                                }

                                pasteData.release();
                            } else
                            {
                                Log.w(TAG, "Failed to read image from clipboard!");
                            }
                        }
                    }
                }

                // frameNumber stays 0 unless a frame was created.
                if (0 < result.frameId)
                {
                    result.frameNumber = data.frameNumber + 1;
                }
            } else
            {
                result.resultCode = STATUS_ERROR_DB_NOT_OPEN;
            }

            // The result is posted before the clipboard snapshot is released; the snapshot is not
            // part of the result.
            notifyHandler.notifySaveResult(result);

            if (null != data.clipboardData)
            {
                data.clipboardData.release();
                data.clipboardData = null;
            }
        }
    }

    /**
     * Bound to the looper of the thread that built the helper, so listener callbacks and lock
     * flags change only on that thread.
     */
    final class NotifyHandler extends Handler
    {
        public NotifyHandler()
        {
        }

        public void notifyRefreshComplete(final int reason)
        {
            Log.i(TAG, "refreshCanvasComplete()");

            // Any undelivered completion is dropped, so back-to-back refreshes leave a single
            // pending completion.
            this.removeMessages(MSG_REFRESH_COMPLETE);
            this.sendMessage(this.obtainMessage(MSG_REFRESH_COMPLETE, reason, 0));
        }

        public void notifySaveResult(final SaveResult result)
        {
            this.sendMessage(this.obtainMessage(MSG_SAVE_COMPLETE, result));
        }

        public void notifyFrameLayerUpdated(final int frameNumber, final long frameId, final long layerId)
        {
            // Packed into a Bundle because a Message carries only two int arguments, and here a
            // long frame id and a long layer id must travel together.
            Bundle data = new Bundle();
            data.putInt("frameNumber", frameNumber);
            data.putLong("frameId", frameId);
            data.putLong("layerId", layerId);

            this.sendMessage(this.obtainMessage(MSG_FRAME_LAYER_UPDATED, data));
        }

        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case MSG_REFRESH_COMPLETE:
                    setFrameLocked(false);
                    // Resume only a load that loadCanvas asked for; a preview since then has
                    // cleared pendingRefresh and keeps the canvas suspended.
                    if (pendingRefresh)
                    {
                        pendingRefresh = false;
                        resume(false);
                    }

                    canvasView.getCanvasSync().invalidate(null);
                    break;

                case MSG_SAVE_COMPLETE:
                    SaveResult result = (SaveResult) msg.obj;
                    // Loads the new frame before telling the listener; loadCanvas saves the
                    // current canvas first, and after a failure frame id 0 leaves nothing to load.
                    loadCanvas(result.frameId, result.frameNumber);

                    listener.onSaveResult(result.resultCode, result.frameNumber, result.frameId);
                    break;

                case MSG_FRAME_LAYER_UPDATED:
                    Bundle data = (Bundle) msg.obj;
                    listener.onFrameLayerUpdated(
                            data.getInt("frameNumber"),
                            data.getLong("frameId"),
                            data.getLong("layerId")
                    );
                    break;

                default:
                    super.handleMessage(msg);
            }
        }

    }

    /**
     * Runs the playback loop on its own thread and posts progress through a handler created
     * together with this object.
     */
    final class PreviewThread implements Runnable
    {
        private Thread thread;
        private boolean stopRequested;

        private int fps;
        private int frameNumber;

        Handler handler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                switch (msg.what)
                {
                    // A report that arrives after stop() has cleared the thread is dropped.
                    case MSG_PREVIEW_MESSAGE:
                        if (isRunning() && listener != null)
                            listener.onPreviewFrame(msg.arg1, msg.arg2);
                        break;

                    default:
                        super.handleMessage(msg);
                }
            }
        };

        @SuppressLint("HandlerLeak")
        public PreviewThread()
        {
        }

        /**
         * @param fps Frames per second.
         */
        public void start(final int fps)
        {
            // Has no effect while playback is running. pendingRefresh is cleared so a refresh that
            // completes during playback does not turn touch back on.
            if (null == thread)
            {
                if (listener != null)
                    listener.onPreviewStarting();

                pendingRefresh = false;
                suspendCanvas();

                this.fps = fps;
                stopRequested = false;

                thread = new Thread(this, "MoviePreview");
                thread.start();
            }
        }

        /**
         * Sets the flag and interrupts to cut a sleep short, then blocks the caller until the loop
         * exits and releases the workspace lock. Touch is resumed with invalidation afterwards.
         * Has no effect when not running.
         */
        public void stop()
        {
            if (null != thread)
            {
                stopRequested = true;
                thread.interrupt();

                try
                {
                    thread.join();
                } catch (InterruptedException e)
                {
                    e.printStackTrace();
                } finally
                {
                    thread = null;
                }

                resume(true);

                if (listener != null)
                    listener.onPreviewStopped();
            }
        }

        /**
         * Whether the preview is playing. Call stop() to stop the playback.
         */
        public boolean isRunning()
        {
            return thread != null;
        }

        @Override
        public void run()
        {
            playPreview();
        }

        private void playPreview()
        {
            // Passed as the FrameTimer size, e.g. 60 at 12 fps.
            final int TOTAL_FRAMES_TO_LOG = fps * 5;

            final FrameTimer frameTimer = new FrameTimer(TOTAL_FRAMES_TO_LOG);

            final FramesManager framesMgr = framesManager;
            final Workspace workspace = canvasView.getCanvasSync();
            final Handler handler = this.handler;

            final List<Layer> projectLayers = layersManager.getVisibleLayers();
            final int layersCount = projectLayers.size();

            // Array index 0 expects to load the background layer.
            ImageInfo[] imageInfos = new ImageInfo[layersCount + 1];

            imageInfos[0] = new ImageInfo(
                    0, -1, 1.0f
            );

            for (int i = 0; i < layersCount; ++i)
            {
                imageInfos[i + 1] = new ImageInfo(
                        0,
                        projectLayers.get(i).id,
                        projectLayers.get(i).opacity
                );
            }

            frameNumber =
                    canvasState.getFrameNumber();


            final SQLiteDatabase db = App.getDatabase();

            // With no open database the loop never runs, yet the thread stays registered until
            // stop().
            if (null != db && db.isOpen())
            {
                Cursor cursor = null;

                try
                {
                    // The lock is held for the entire playback, so saves, canvas loads and stills
                    // wait until stop() ends it.
                    workspace.lock();
                } catch (InterruptedException e)
                {
                    Log.e(TAG, "startMoviePreview() -> Interrupted!");
                    return;
                }

                try
                {
                    cursor = ProjectsManager.queryFrames(db, "_id,frameNumber", projectId);

                    // Playback starts at the cursor row whose position equals the current frame
                    // number; if no such row exists, nothing plays.
                    if (cursor.moveToPosition(frameNumber))
                    {
                        int currentFps = fps;
                        long startTime = 0;
                        long endTime = 0;
                        long lastEndTime = 0;

                        do
                        {
                            startTime = System.currentTimeMillis();

                            final long frameNumber = cursor.getLong(1);
                            final long frameId =
                                    cursor.getLong(0);

                            for (int i = 0; i < layersCount; ++i)
                                imageInfos[i + 1].frameId = frameId;

                            framesMgr.loadImages(imageInfos, workspace.previewBitmap, true);

                            // After the last row playback wraps to the first, so it loops until
                            // stopped.
                            if (!cursor.moveToNext())
                                cursor.moveToFirst();

                            // A countdown from fps triggers a report about once every fps frames,
                            // with a rate of round(1000 / average): an average of 83.3 ms reports
                            // 12. The frame number reported belongs to the frame just loaded, read
                            // before the cursor moved.
                            if (0 >= currentFps)
                            {
                                final float averageMillis = frameTimer.getAverage();
                                if (0 < averageMillis)
                                {
                                    handler.sendMessage(
                                            handler.obtainMessage(
                                                    MSG_PREVIEW_MESSAGE,
                                                    (int) frameNumber,
                                                    Math.round(1000 / averageMillis)
                                            )
                                    );
                                }
                                currentFps = fps;
                            }
                            --currentFps;

                            workspace.showBitmap(workspace.previewBitmap, false);

                            endTime = System.currentTimeMillis();

                            // Intervals are measured from one frame's end to the next, sleep
                            // included, and the first frame is skipped because it has no
                            // predecessor.
                            if (0 < lastEndTime)
                                frameTimer.add(endTime - lastEndTime);

                            long spentSpan = endTime - startTime;
                            // The per-frame budget is 1000 / fps ms: at 12 fps that is 83, so 30
                            // ms of work sleeps 53. Gaps under 5 ms are not slept.
                            long delay = (1000 / fps) - spentSpan;

                            if (delay >= 5)
                            {
                                try
                                {
                                    TimeUnit.MILLISECONDS.sleep(delay);
                                } catch (InterruptedException e)
                                {
                                }
                            }

                            // An interrupt that cut the sleep short has already cleared the
                            // interrupt status, so stopRequested is what ends the loop in that
                            // case.
                            if (stopRequested || Thread.interrupted())
                                break;

                            lastEndTime = endTime;

                        } while (true);
                    }
                } finally
                {
                    workspace.unlock();

                    if (cursor != null)
                        cursor.close();
                }
            }
        }

    }

    /**
     * Built on the caller's thread and consumed once by processAddFrame, which owns and releases
     * clipboardData.
     */
    static final class PasteRequest
    {
        Snapshot clipboardData;
        long layerId;
        int frameNumber;
        long frameId;
        int mode;
    }

    /**
     * A dirty bit with null infos either leaves the layer alone (bottom) or clears it (top); a
     * frameId of 0 clears the frame layer.
     */
    static final class RefreshRequest
    {
        ImageInfo[] bottomInfos;
        ImageInfo[] topInfos;
        int flags;
        long frameId;
        /**
         * Holds the active layer id.
         */
        int layerId;
    }

    /**
     * Sent to the notify thread; frameNumber and frameId stay 0 when no frame was created.
     */
    static final class SaveResult
    {
        int resultCode;
        int frameNumber;
        long frameId;
    }

}
