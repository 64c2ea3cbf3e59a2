/*
 * Hosts the drawing canvas on a SurfaceView whose Workspace runs on a dedicated
 * urgent-display-priority looper thread, with a HistoryManager and ToolManager built around that
 * Workspace. Each touch event first goes to the pinch and scroll detectors while the workspace
 * lock is held. A pinch or multi-finger scroll pans or zooms the view and sends one synthetic
 * cancel to the active tool; otherwise the event goes to the tool manager. Copy and paste turn the
 * active tool's content, or the whole canvas bitmap, into reference-counted Snapshot objects,
 * reporting the outcome through a Bundle error code. Call release() to free tools, history storage
 * and the workspace.
 */
package com.brivivia.video3d.maker.canvas;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Process;
import android.os.SystemClock;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.ScaleGestureDetectorCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.brivivia.video3d.maker.CacheConfig;
import com.brivivia.video3d.maker.R;
import com.brivivia.video3d.maker.canvas.helper.BitmapHelper;
import com.brivivia.video3d.maker.canvas.history.HistoryManager;
import com.brivivia.video3d.maker.canvas.history.HistoryEvent;
import com.brivivia.video3d.maker.canvas.tool.TextTool;
import com.brivivia.video3d.maker.canvas.tool.Tool;
import com.brivivia.video3d.maker.canvas.tool.TransformTool;
import com.brivivia.video3d.maker.canvas.element.BitmapElement;
import com.brivivia.video3d.maker.canvas.element.Element;
import com.brivivia.video3d.maker.clipboard.BitmapSnapshot;
import com.brivivia.video3d.maker.clipboard.Snapshot;
import com.brivivia.video3d.maker.clipboard.TextSnapshot;

import java.io.IOException;

public class CanvasView extends SurfaceView implements SurfaceHolder.Callback, SurfaceHolder.Callback2, HistoryManager.HistoryListener, ToolManager.Host {
	
	/**
	 * Shared by the history and tool managers; its lock()/unlock() pair guards gesture handling
	 * and the canvas bitmap copy.
	 */
	private final Workspace canvasSync;
	private final ToolManager toolManager;
	private final HistoryManager history;
	private final ScaleGestureDetector scaleDetector;
	private final GestureDetectorCompat gestureDetector;
	
	private CanvasListener canvasListener;
	
	/**
	 * When true, touch events never reach the tool manager, but pinch and pan still work.
	 */
	private boolean drawInputDisabled;
	/**
	 * When true, onTouchEvent returns false at once, so neither gestures nor tools see any events.
	 */
	private boolean touchDisabled;
	
	/**
	 * Set only when surfaceCreated finds a listener, so onSurfaceReady fires at most once per
	 * view.
	 */
	private boolean surfaceReady;
	/**
	 * Set by onHistoryChanged when changedEvents is false; cleared by checkHistoryDirty(true) or
	 * by switching to a different history.
	 */
	private boolean historyDirty;
	
	/**
	 * Running zoom for the current pinch, seeded from the controller's zoom when the gesture
	 * starts and multiplied by each scale factor.
	 */
	private float zoomScale;
	
	/* Touch handling... */
	
	private boolean needsCancel = true;
	/**
	 * Set by cancelGestures() so gesture detection is skipped for the rest of the current touch
	 * stream. Cleared on up or cancel.
	 */
	private boolean cancelled = false;
	/**
	 * True from the first pinch or multi-finger scroll until the next up or cancel; while set, the
	 * tool gets no further events.
	 */
	private boolean gestureActive = false;
	
	/**
	 * Hands the attached canvas to the tool manager and forwards viewport changes to the listener
	 * when one is set.
	 */
	private final Workspace.WorkspaceCallbacks canvasCallbacks = new Workspace.WorkspaceCallbacks() {
		
		@Override
		public void onCanvasReady(CanvasController canvas) {
			Log.i("TEST", "onCanvasReady()");
		}
		
		@Override
		public void onCanvasAttached(CanvasController canvas) {
			toolManager.attachCanvas(canvas);
		}

		@Override
		public void onTransform(float zoom, float offsetX, float offsetY) {
			if (canvasListener != null) {
				canvasListener.onTransform(zoom, offsetX, offsetY);
			}
		}
	};
	
	/**
	 * Callbacks to the hosting screen; onSurfaceReady fires at most once, and only if the listener
	 * is set before the surface is created.
	 */
	public static interface CanvasListener {
		
		/**
		 * Called when the drawing surface is ready. 
		 */
		public void onSurfaceReady();
		
		/**
		 * Called when the visible area (viewport) has changed.
		 * @param scale The zoom scale.
		 * @param tx The translation in x axis.
		 * @param ty The translation in y axis.
		 */
		public void onTransform(float scale, float tx, float ty);
		
		/**
		 * Called when the redo-undo state has changed.
		 * @param canUndo true if there are undo-able steps.
		 * @param canRedo true if there are redo-able steps.
		 */
		public void onHistoryStateChanged(final boolean canUndo, final boolean canRedo);
	}

	public CanvasView(Context context) {
		this(context, null);
	}
	
	public CanvasView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	/**
	 * Creates the Workspace before the history and tool managers because both take it in their
	 * constructors.
	 */
	public CanvasView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		final Resources res = getResources();
		
		/* Setup the surface... */
		SurfaceHolder holder = getHolder();
		holder.setFormat(PixelFormat.RGBA_8888);
		holder.addCallback(this);
		
		/* Init gesture detectors */
		scaleDetector = new ScaleGestureDetector(context, scaleListener);
		gestureDetector = new GestureDetectorCompat(context, gestureListener);
		gestureDetector.setIsLongpressEnabled(false);
		// Quick scale is turned off so a double-tap-and-drag does not zoom; two pointers are
		// needed.
		ScaleGestureDetectorCompat.setQuickScaleEnabled(scaleDetector, false);
		
		/* Setup draw thread */
		HandlerThread drawThread = new HandlerThread("CanvasDrawView", Process.THREAD_PRIORITY_URGENT_DISPLAY);
		drawThread.setDaemon(false);
		drawThread.start();
		
		// The Workspace receives the draw thread's looper rather than the UI thread's.
		canvasSync = new Workspace(drawThread.getLooper());
		history = new HistoryManager(canvasSync, this);
		toolManager = new ToolManager(getContext(), canvasSync, this);
		
		canvasSync.setBorderSize(res.getDimensionPixelSize(R.dimen.canvas_border_size));
		canvasSync.setToolManager(toolManager);
		canvasSync.setSurfaceHolder(holder);
		canvasSync.setCallbacks(canvasCallbacks);
		
		// History is capped both by event count (50) and by a byte budget from CacheConfig.
		history.setMaxEvents(50);
		history.setMaxBytes(CacheConfig.getMaxHistoryCacheSize());
	}
	
	/**
	 * Releases tools first, then history storage, then the workspace they both use.
	 */
	public void release() {
		toolManager.release();
		history.clearStorage();
		canvasSync.release();
	}
	
	public void setInputFlags(int flags, int mask) {
		toolManager.setInputFlags(flags, mask);
	}
	
	public void setDrawInputDisabled(boolean inputDisabled) {
		if (drawInputDisabled != inputDisabled) {
			drawInputDisabled = inputDisabled;
		}
	}
	
	public void setOverPanDisabled(boolean overPanDisabled) {
		canvasSync.getController().setOverPanDisabled(overPanDisabled);
	}
	
	public int allocateLayers(int width, int height) {
		return canvasSync.allocateLayers(width, height);
	}
	
	/**
	 * Resets the zoom and pan.
	 */
	public void resetZoom() {
		canvasSync.resetZoom();
	}
	
	/**
	 * Saves the tool states to a string to be restored later.
	 * @return The encoded tool state.
	 */
	public String saveState() {
		return toolManager.saveState();
	}
	
	/**
	 * Restores a previously saved tool state.
	 * @param state The saved tool state.
	 */
	public void restoreState(String state) {
		toolManager.restoreState(state);
	}
	
	public void setOnCanvasListener(CanvasListener listener) {
		this.canvasListener = listener;
	}
	
	public void setCanvasBackgroundColor(int color) {
		canvasSync.setBackgroundColor(color);
	}
	
	public void setCanvasBackground(Drawable drawable) {
		canvasSync.setBackgroundDrawable(drawable);
	}
	
	public void setCanvasBackgroundBitmap(Bitmap bitmap) {
		canvasSync.setLayerBitmap(0, bitmap, null, 0);
	}
	
	public void setCanvasForegroundBitmap(Bitmap bitmap) {
		canvasSync.setLayerBitmap(1, bitmap, null, 0);
	}
	
	/**
	 * Acts only on an actual change. Disabling pauses the active tool before locking input;
	 * enabling unlocks input, then clears the bitmap on layer index 3, redrawing only if
	 * invalidate is true.
	 */
	public void setTouchDisabled(boolean touchDisabled, boolean invalidate) {
		if (this.touchDisabled != touchDisabled) {
			this.touchDisabled = touchDisabled;
			if (touchDisabled) {
				toolManager.pauseActiveTool();
				canvasSync.setInputLocked(touchDisabled);
			} else {
				canvasSync.setInputLocked(touchDisabled);
				canvasSync.setLayerBitmap(3, null, null, 0, invalidate);
			}
		}
	}
	
	/**
	 * Only when setActiveHistory reports a switch does this pause the active tool and clear the
	 * dirty flag.
	 */
	public void setCanvasHistoryId(final String historyId) {
		if (history.setActiveHistory(historyId)) {
			toolManager.pauseActiveTool();
			historyDirty = false;
		}
	}
	
	public Workspace getCanvasSync() {
		return canvasSync;
	}
	
	public ToolManager getToolManager() {
		return toolManager;
	}
	
	/**
	 * Checks if the history has changed since the flag was last reset. 
	 * @param reset True to reset the flag. 
	 * @return The last state of the flag.
	 */
	public boolean checkHistoryDirty(boolean reset) {
		boolean isDirty = historyDirty;
		if (reset) {
			historyDirty = false;
		}
		return isDirty;
	}
	
	/**
	 * Returns true even when the undo is refused because a tool is busy.
	 */
	public boolean undo() {
		if (toolManager.isToolBusy()) {
			Log.w("CanvasDrawView", "Failed to undo! Can't undo while a tool is busy!");
		} else {
			history.undo();				
		}
		return true;
	}
	
	public boolean redo() {
		if (toolManager.isToolBusy()) {
			Log.w("CanvasDrawView", "Failed to redo! Can't redo while a tool is busy!");
		} else {
			history.redo();
		}
		return true;
	}
	
	public void refresh() {
		canvasSync.invalidate(null);
	}
	
	/**
	 * Chooses the source by active tool id: 10 copies the text tool's state, 8 copies the
	 * transform tool's bitmap element, and any other id copies the whole canvas bitmap. Puts
	 * "copy_from" and "error" into data and returns null on failure. The code stays -207 when the
	 * transform tool has no bitmap element or no source.
	 */
	public Snapshot copyContent(Bundle data) {
		
		int error = -207;
		Snapshot snapshot = null;
		
		Tool tool = toolManager.getActiveTool();
		switch (tool.getToolId()) {
		case 10: {
			data.putString("copy_from", "text");
			TextTool textTool = (TextTool)tool;
			TextSnapshot.TextSnapshotBuilder builder = new TextSnapshot.TextSnapshotBuilder();
			snapshot = builder.build(textTool);
			error = 0;
			break;
		}
		case 8: {
			data.putString("copy_from", "selection");
			boolean isForeground = true;
			TransformTool transformTool = (TransformTool)tool;
			Element element = transformTool.getTransformObject();
			if (element != null && element instanceof BitmapElement) {
				// The source reference obtained here is released below once the builder has
				// retained its own.
				BitmapHelper bitmap = ((BitmapElement)element).getSource();
				if (bitmap != null) {
					BitmapSnapshot.BitmapSnapshotBuilder builder = new BitmapSnapshot.BitmapSnapshotBuilder();
					try {
						// The matrix is copied so later moves of the transform tool do not alter
						// the snapshot.
						Matrix matrix = new Matrix(transformTool.getMatrix());
						RectF bounds = element.getBounds();
						snapshot = builder.build(bitmap, matrix, bounds, isForeground);
						error = 0;
					} catch (IOException e) {
						Log.e("CanvasDrawView", e.getMessage());
						error = -45;
					} catch (IllegalArgumentException e) {
						Log.e("CanvasDrawView", e.getMessage());
						error = -45;
					}
					bitmap.release();
				} else {
					Log.e("CanvasDrawView", "copy() -> No image on the transform object!");
				}
			} else {
				Log.e("CanvasDrawView", "copy() -> There is no content to copy from transform tool!");
			}
			break;
		}
		default: {
			data.putString("copy_from", "canvas");
			try {
				// If interrupted, the break skips the unlock in the finally block below, since the
				// lock was never acquired.
				canvasSync.lock();
			} catch (InterruptedException e) {
				Log.e("CanvasDrawView", "getCanvasBitmap() -> acquire lock interrupted!");
				error = -27;
				break;
			}
			try {
				Bitmap bitmap = canvasSync.getBitmap();
				// A mutable copy is taken under the lock so the snapshot is independent of further
				// drawing; running out of memory here yields -7.
				Bitmap canvasBitmap = bitmap.copy(bitmap.getConfig(), true);
				if (canvasBitmap != null) {
					boolean isForeground = false;
					BitmapHelper bmHelper = BitmapHelper.obtain(canvasBitmap);
					BitmapSnapshot.BitmapSnapshotBuilder builder = new BitmapSnapshot.BitmapSnapshotBuilder();
					try {
						snapshot = builder.build(bmHelper, null /* no matrix */, null /* no bounds */, isForeground);
						error = 0; 
					} catch (IOException e) {
						Log.e("CanvasDrawView", e.getMessage());
						error = -45;
					} catch (IllegalArgumentException e) {
						Log.e("CanvasDrawView", e.getMessage());
						error = -45;
					}
					// The builder retained its own reference, so this one is dropped whether or
					// not build succeeded.
					bmHelper.release();
				} else {
					Log.e("CanvasDrawView", "copy() -> No draw image on the canvas!");
				}
			} catch (OutOfMemoryError e) {
				Log.e("CanvasDrawView", "getCanvasBitmap() -> Failed to copy bitmap!", e);
				error = -7;
			} finally {
				canvasSync.unlock();
			}
			break;
		}
		}
		data.putInt("error", error);
		return snapshot;
	}
	
	/**
	 * Returns 0 on success, -218 if the image or text could not be placed, and -227 for an unknown
	 * snapshot type. The snapshot is not released here. The bitmap reference from getBitmap() is
	 * released once the new element, if any, has retained its own.
	 */
	public int paste(Snapshot snapshot) {
		
		int error = 0;
		
		if (snapshot instanceof BitmapSnapshot) {
			BitmapSnapshot bitmap = (BitmapSnapshot)snapshot;
			/* get a reference of the image to be pasted... */
			BitmapHelper image = bitmap.getBitmap();
			boolean ok = insertImage(image, bitmap.getBounds(), bitmap.getMatrix(), bitmap.isForeground());
			image.release();
			if (!ok) {
				error = -218;
			}
		} else if (snapshot instanceof TextSnapshot) {
			TextSnapshot text = (TextSnapshot)snapshot;
			// Style is applied before startEditing so the pasted text appears with the copied
			// font, size, color and alpha.
			TextTool textTool = (TextTool)toolManager.selectTool(10);
			if (textTool != null) {
				text.applyTo(textTool);
				textTool.startEditing(text.getText(), text.getMatrix(), text.getBounds());
			} else {
				error = -218;
			}
		} else {
			error = -227;
		}
		return error;
	}
	
	/**
	 * Returns false for a null source or a workspace that is not ready; otherwise selects tool 8
	 * and gives it a new element. Bounds are set only when non-null, and the matrix and foreground
	 * flag go straight to the tool.
	 */
	public boolean insertImage(BitmapHelper sourceImage, RectF bounds, Matrix matrix, boolean foreground) {
		if (sourceImage != null) {
			if (!canvasSync.isReady()) {
				Log.w("CanvasDrawView", "insertImage() -> Canvas not ready!");
				return false;
			} else {
				TransformTool transform = (TransformTool)toolManager.selectTool(8);
				BitmapElement element = new BitmapElement();
				element.setSource(sourceImage);
				if (bounds != null) {
					element.setBounds(bounds);
				}
				transform.setTransformObject(element, matrix, foreground);
			}
			return true;
		} else {
			Log.w("CanvasDrawView", "insertImage() -> Invalid params!");
			return false;
		}
	}
	
	/**
	 * Returns false if the workspace is not ready or tool 10 cannot be selected; otherwise starts
	 * editing text at the given position.
	 */
	public boolean insertText(String text, float left, float top) {
		if (!canvasSync.isReady()) {
			Log.w("CanvasDrawView", "insertText() -> Canvas not ready!");
			return false;
		} else {
			TextTool textTool = (TextTool)toolManager.selectTool(10);
			if (textTool != null) {
				textTool.startEditingAt(text, left, top);
				return true;
			} else {
				return false;
			}
		}
	}
	
	/**
	 * Gets the bitmap content and bounds of the current transformed image.
	 * @return The image state (including bitmap) or null if there is none.
	 */
	public TransformTool.TransformState getSelectedImage() {
		if (8 == toolManager.getActiveToolId()) {
			TransformTool transform = (TransformTool)toolManager.getActiveTool();
			Element element = transform.getTransformObject();
			if (element != null && element instanceof BitmapElement) {
				BitmapHelper bitmap = ((BitmapElement)element).getSource();
				if (bitmap != null) {
					TransformTool.TransformState state = new TransformTool.TransformState(bitmap, new Matrix(transform.getMatrix()), element.getBounds());
					// The TransformState is built first, then this method's reference to the
					// source is dropped.
					bitmap.release();
					return state;
				}
			}
		}
		return null;
	}
	
	@Override
	public void surfaceRedrawNeeded(SurfaceHolder holder) {
		canvasSync.invalidate(null);
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// If no listener is set yet, surfaceReady stays false so a later surfaceCreated can still
		// notify.
		if (canvasListener != null && !surfaceReady) {
			surfaceReady = true;
			canvasListener.onSurfaceReady();
		}
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int fmt, int w, int h) {
		// Resizes the workspace to the new surface dimensions, then requests a full redraw.
		canvasSync.setCanvasSize(w, h);
		canvasSync.invalidate(null);
	}
	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Nothing to do here...
	}
	
	@Override
	public void addHistoryEvent(HistoryEvent event) {
		history.addEvent(event);
	}
	
	@Override
	public void onHistoryChanged(boolean changedEvents, boolean canUndo, boolean canRedo) {
		// Only changes reported with changedEvents false mark the history dirty; the listener
		// hears about every change.
		if (!changedEvents) {
			historyDirty = true;
		}
		if (canvasListener != null) {
			canvasListener.onHistoryStateChanged(canUndo, canRedo);
		}
	}
	
	@Override
	public boolean applyUndo(Workspace controller, HistoryEvent event) {
		return toolManager.applyUndo(controller, event);
	}
	
	@Override
	public boolean applyRedo(Workspace controller, HistoryEvent event) {
		return toolManager.applyRedo(controller, event);
	}
	
	@SuppressLint({ "NewApi", "ClickableViewAccessibility" })
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		boolean handled = false;
		final int action = event.getActionMasked();
		final Workspace canvas = canvasSync;
		
		// Returning false here means nothing is consumed, so neither gestures nor tools see the
		// event.
		if (touchDisabled || !canvas.isReady()) {
			return handled;
		}
		
		/* Handle gestures... */
		
		if (!cancelled) {
			// Detectors run under the workspace lock because their listeners change zoom and
			// scroll on the workspace. After cancelGestures, detection is skipped until up or
			// cancel.
			try {
				canvas.lock();
			} catch (InterruptedException e) {
				Log.e("CanvasDrawView", "onTouchEvent() -> acquire lock interrupted!");
				return handled;
			}
			handled |= scaleDetector.onTouchEvent(event);
			handled |= gestureDetector.onTouchEvent(event);
			if (gestureActive) {
				canvas.invalidate(null);
			}
			canvas.unlock();
		}
		
		/* Handle drawing... */
		
		if (gestureActive) {
			// Example: one finger is drawing and a second finger lands and moves, so onScroll sees
			// 2 pointers and sets gestureActive. On this pass the tool gets one ACTION_CANCEL so
			// the partial stroke is dropped; clearing needsCancel prevents repeats.
			if (needsCancel) {
				needsCancel = false;
				if (!drawInputDisabled) {
					/* Cancel current input on tool... */
					MotionEvent cancel = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_CANCEL, 0, 0, 0);
					toolManager.onTouchEvent(cancel);
					cancel.recycle();
				}
			}
		} else if (needsCancel) {
			if (!drawInputDisabled) {
				needsCancel = toolManager.onTouchEvent(event);
				handled = handled || needsCancel;
			} else {
				needsCancel = false;
			}
		}
		// Up or cancel ends the touch stream: it re-arms tool routing and gesture detection, and
		// closes any pan or zoom with endTransform plus a redraw.
		switch (action) {
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL: {
			needsCancel = true;
			cancelled = false;
			if (gestureActive) {
				gestureActive = false;
				canvasSync.endTransform();
				canvasSync.invalidate(null);
			}
			break;
		}
		}
		return handled;
	}
	
	@Override
	public void cancelGestures() {
		// Feeds a synthetic cancel to both detectors so they drop their in-progress state.
		cancelled = true;
		MotionEvent cancel = MotionEvent.obtain(
				SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), 
				MotionEvent.ACTION_CANCEL, 0, 0, 0);
		scaleDetector.onTouchEvent(cancel);
		gestureDetector.onTouchEvent(cancel);
		cancel.recycle();
	}
	
	/**
	 * Example: zoom 2.0 at pinch start, then a scale factor of 1.1 gives zoomScale 2.2, applied at
	 * the pinch focus point.
	 */
	private final ScaleGestureDetector.SimpleOnScaleGestureListener scaleListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
		
		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			if (!gestureActive) {
				gestureActive = true;
				zoomScale = canvasSync.getController().getZoom();
				canvasSync.invalidate(null);
			}
			return true;
		}
		
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			zoomScale *= detector.getScaleFactor();
			canvasSync.zoomAt(zoomScale, detector.getFocusX(), detector.getFocusY(), false);
			return true;
		}
	};

	private final GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// Panning happens only with more than one pointer; a single-finger scroll is left to
			// the active tool.
			final boolean scaling = (1 < e2.getPointerCount());
			
			if (!gestureActive && scaling) {
				gestureActive = true;
				zoomScale = canvasSync.getController().getZoom();
				canvasSync.invalidate(null);
			}
			if (scaling) {
				// The distances are negated because the detector reports them as previous minus
				// current position, while scrollBy takes the movement direction.
				canvasSync.scrollBy(-distanceX, -distanceY, false);
			}
			return true;
		}
	};
}
