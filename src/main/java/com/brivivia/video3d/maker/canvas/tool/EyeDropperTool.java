/*
 * Samples colors from a flattened snapshot of the canvas while the user drags a cursor over it.
 * onActivate draws the base layer, frame bitmap and top layer, where present, into one ARGB_8888
 * bitmap of canvas size and centers the cursor; onDeactivate recycles that bitmap. Touch input
 * moves the cursor and samples the pixel at the center of its footprint. ColorReporter reports
 * color changes to the listener on the main thread. Lifting the finger reports completion and
 * requests deactivation. While no touch is in progress, draw resamples under the cursor each frame
 * without reporting.
 */
package com.brivivia.video3d.maker.canvas.tool;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;

import com.brivivia.video3d.maker.canvas.CanvasController;
import com.brivivia.video3d.maker.canvas.Workspace;
import com.brivivia.video3d.maker.canvas.touch.MotionInfo;
import com.brivivia.video3d.maker.drawable.CursorDrawable;

public class EyeDropperTool extends Tool {
	
	private static final String TAG = EyeDropperTool.class.getName();
	
	/**
	 * Null while inactive or when the bitmap could not be created; pixelAt then yields
	 * transparent.
	 */
	private Bitmap sample;
	/**
	 * pressed is true during a touch and released is true after ACTION_UP. While both are false,
	 * draw resamples at the cursor each frame.
	 */
	private boolean pressed;
	private boolean released;
	private float lastX;
	private float lastY;
	private int color = Color.WHITE;
	/**
	 * The color at ACTION_DOWN, restored on ACTION_CANCEL.
	 */
	private int previousColor;
	private final PointF cursorPos = new PointF();
	/**
	 * The cursor position at ACTION_DOWN, restored on ACTION_CANCEL.
	 */
	private final PointF cursorStart = new PointF();
	private CursorDrawable cursor;
	private Rect cursorBounds;
	
	private ColorReporter reporter = new ColorReporter();
	
	private EyeDropperListener listener;
	
	/**
	 * Canvas-space rectangles. sampleBounds is the cursor's footprint, accumBounds the footprint
	 * of the previous move, and dirtyBounds their union, which is redrawn after a move.
	 */
	private final Rect sampleBounds;
	private final Rect dirtyBounds;
	private final Rect accumBounds;
	
	public EyeDropperTool(Context context, Workspace canvasHolder, ToolHost host) {
		super(context, canvasHolder, host, 6, "Eye dropper");
		
		this.cursor = new CursorDrawable(context);
		this.cursorBounds = new Rect();
		this.sampleBounds = new Rect();
		this.dirtyBounds = new Rect();
		this.accumBounds = new Rect();
		
		cursorBounds.set(0, 0, cursor.getIntrinsicWidth(), cursor.getIntrinsicHeight());
		cursor.setBounds(cursorBounds);
	}
	
	public int getColor() {
		return color;
	}
	
	public void setEyeDropperListener(EyeDropperListener listener) {
		this.listener = listener;
	}
	
	@Override
	protected void onActivate() {
		CanvasController context = canvasHolder.getController();
		try {
			// Bitmap.createBitmap throws IllegalArgumentException for a zero or negative size.
			// sample then stays null and every sample reads as transparent.
			this.sample = Bitmap.createBitmap(context.getCanvasWidth(), context.getCanvasHeight(), Bitmap.Config.ARGB_8888);
		} catch (IllegalArgumentException err) {
			Log.e(TAG, "onActive()", err);
		}
		if (sample != null) {
			Canvas canvas = new Canvas(sample);
			if (canvasHolder.baseLayer != null) {
				canvas.drawBitmap(canvasHolder.baseLayer, 0, 0, null);
			}
			if (canvasHolder.frameBitmap != null) {
				canvas.drawBitmap(canvasHolder.frameBitmap, 0, 0, null);
			}
			if (canvasHolder.topLayer != null) {
				canvas.drawBitmap(canvasHolder.topLayer, 0, 0, null);
			}
		}
		// Moves the cursor tip below the view center by half the cursor height, so the cursor ends
		// up centered, because moveCursor puts its bottom at the point. A 1080x1920 view with a
		// 100 px cursor gives the point (540, 1010), and the cursor spans y 910 to 1010.
		moveCursor(context.getViewWidth() / 2.0f, context.getViewHeight() / 2.0f + cursorBounds.height() / 2.0f, true, false);
	}
	
	/**
	 * Sets the color to transparent, posts a cancelled completion and leaves the tool.
	 */
	@Override
	protected void onReset() {
		color = Color.TRANSPARENT;
		reporter.reportComplete(true);
		requestDeactivate();
	}
	
	@Override
	protected void onDeactivate() {
		if (sample != null) {
			sample.recycle();
			sample = null;
		}
		canvasHolder.invalidate(null);
	}
	
	@Override
	public boolean onInputEvent(MotionInfo info) {
		final float x = info.event.getX(0);
		final float y = info.event.getY(0);
		
		switch (info.event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				pressed = true;
				released = false;
				lastX = x;
				lastY = y;
				previousColor = color;
				cursorStart.set(cursorPos);
				
				// Starts a fresh redraw area and sizes the cursor's canvas footprint for the
				// current zoom: a 64 px cursor at scale 2 covers ceil(64/2) = 32 canvas pixels.
				accumBounds.setEmpty();
				CanvasController cinfo = canvasHolder.getController();
				float scale = cinfo.getScale();
				sampleBounds.set(0, 0, 
						(int) Math.ceil(cursorBounds.width() / scale),
						(int) Math.ceil(cursorBounds.height() / scale));
				
				moveCursor(x, y, true, true);
				
				break;
			case MotionEvent.ACTION_MOVE:
				float dx = Math.abs(lastX - x);
				float dy = Math.abs(lastY - y);
				// Moves under half a pixel on both axes are ignored, which avoids resampling and
				// redrawing for jitter.
				if (0.5f <= dx || 0.5f <= dy) {
					lastX = x;
					lastY = y;
					moveCursor(x, y, false, true);
				}
				break;
			// Restores the color and cursor position from ACTION_DOWN without telling the
			// listener, and clears both flags so draw goes back to idle sampling.
			case MotionEvent.ACTION_CANCEL:
				color = previousColor;
				cursor.setColor(color);
				cursorPos.set(cursorStart);
				pressed = released = false;
				break;
			case MotionEvent.ACTION_UP:
				dx = Math.abs(lastX - x);
				dy = Math.abs(lastY - y);
				if (0.5f <= dx || 0.5f <= dy) {
					lastX = x;
					lastY = y;
					moveCursor(x, y, false, true);
				}
				pressed = false;
				released = true;
				// The picked color stays as it is; released keeps draw from resampling over it
				// before deactivation.
				reporter.reportComplete(false);
				requestDeactivate();
				break;
		}
		return true;
	}
	
	@Override
	public void draw(Canvas canvas, Rect bounds) {
		if (!pressed && !released) {
			CanvasController controller = canvasHolder.getController();
			PointF projection = controller.getOffset();
			// Converts the cursor center from view pixels to canvas pixels by removing the offset
			// and dividing by the scale.
			int sampleX = (int) ((cursorPos.x + cursorBounds.centerX() - projection.x) / controller.getScale());
			int sampleY = (int) ((cursorPos.y + cursorBounds.centerY() - projection.y) / controller.getScale());
			int pixel = pixelAt(sampleX, sampleY);
			commitColor(pixel, false);
		}
		canvas.save();
		canvas.translate(cursorPos.x, cursorPos.y);
		cursor.draw(canvas);
		canvas.restore();
	}
	
	/**
	 * Holds the workspace lock while sampling, and drops the move if the wait is interrupted. The
	 * sample point is the touch point in canvas space, raised by half the footprint height. The
	 * footprint is centered horizontally on that point with its bottom on it, and the drawable
	 * gets its bottom center on the touch point. copy redraws everything; otherwise only the old
	 * and new footprints are redrawn.
	 */
	private void moveCursor(float x, float y, boolean copy, boolean reportChange) {
		try {
			canvasHolder.lock();
		} catch (InterruptedException err) {
			Log.w(TAG, "onInputEvent() -> acquire lock failed");
			return;
		}
		try {
			CanvasController info = canvasHolder.getController();
			PointF projection = info.getOffset();
			float x2 = (x - projection.x) / info.getScale();
			float y2 = (y - projection.y) / info.getScale();
			
			// For example, touch (300, 500) with offset (100, 100) and scale 2 maps to canvas
			// (100, 200). With a 32 px high footprint, the pixel at (100, 184) is sampled.
			int pixel = pixelAt((int) x2, (int) (y2 - sampleBounds.height() / 2.0f));
			commitColor(pixel, reportChange);
			
			sampleBounds.offsetTo(
					(int) (x2 - sampleBounds.width() / 2.0f), 
					(int) (y2 - sampleBounds.height()));
			dirtyBounds.set(accumBounds);
			dirtyBounds.union(sampleBounds);
			accumBounds.set(sampleBounds);
			
			cursorPos.set(
					x - cursorBounds.width() / 2.0f, 
					y - cursorBounds.height());
			canvasHolder.invalidate(copy ? null : dirtyBounds);
		} finally {
			canvasHolder.unlock();
		}
	} 
	
	/**
	 * Only a real change retints the cursor and, when asked, reaches the listener. draw passes
	 * false, so idle resampling stays silent.
	 */
	private void commitColor(int pixel, boolean reportChange) {
		if (color != pixel) {
			color = pixel;
			cursor.setColor(color);
			if (reportChange) {
				reporter.reportColorChange(color);
			}
		}
	}
	
	/**
	 * Out-of-range coordinates or a missing snapshot read as transparent instead of throwing.
	 */
	private int pixelAt(int x, int y) {
		int pixel = Color.TRANSPARENT;
		Bitmap sample = this.sample;
		if (sample != null && x >= 0 && y >= 0 && x < sample.getWidth() && y < sample.getHeight()) {
			pixel = sample.getPixel(x, y);
		}
		return pixel;
	}
	
	public interface EyeDropperListener {
		public void onColorChanged(int argb);
		
		public void onComplete(boolean cancelled);
	}
	
	/**
	 * Keeps at most one report queued on the main looper: each call removes a queued run before
	 * posting, so rapid changes collapse into the latest. Color and completion share this runnable
	 * and its fields, so whichever was reported last wins. run reads the fields when it executes,
	 * not when the report was posted.
	 */
	public class ColorReporter implements Runnable {
		
		private Handler handler;
		
		private int pendingColor;
		private boolean complete;
		private boolean cancelled;
		
		public ColorReporter() {
			this.handler = new Handler(Looper.getMainLooper());
		}
		
		public void reportColorChange(int argb) {
			Log.i(TAG, "reportColorChange() -> color=" + argb);
			
			pendingColor = argb;
			complete = false;
			
			handler.removeCallbacks(this);
			handler.post(this);
		}
		
		public void reportComplete(boolean cancelled) {
			Log.i(TAG, "reportComplete()");
			
			complete = true;
			this.cancelled = cancelled;
			
			handler.removeCallbacks(this);
			handler.post(this);
		}
		
		@Override
		public void run() {
			// A report is dropped if no listener is set when the runnable executes.
			if (listener != null) {
				if (complete) {
					listener.onComplete(cancelled);
				} else {
					listener.onColorChanged(pendingColor);
				}
			}
		}
	}
}
