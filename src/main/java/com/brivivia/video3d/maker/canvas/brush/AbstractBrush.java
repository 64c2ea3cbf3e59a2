package com.brivivia.video3d.maker.canvas.brush;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;

import com.brivivia.video3d.maker.canvas.CanvasController;
import com.brivivia.video3d.maker.canvas.Workspace;
import com.brivivia.video3d.maker.canvas.touch.MotionInfo;
import com.brivivia.video3d.maker.canvas.touch.TouchState;
import com.brivivia.video3d.maker.canvas.history.BitmapHistoryEvent;
import com.brivivia.video3d.maker.canvas.history.HistoryEvent;

/**
 * The abstraction of all brushes.
 */
public abstract class AbstractBrush {
	/***************************************************************************
	 * Class Fields
	 **************************************************************************/

	private String tag = "AbstractBrush";


	/***************************************************************************
	 * Member Fields
	 **************************************************************************/

	/** Receives the undo events created by this brush. */
	private Listener listener;

	/** The context that cannot be null. */
	protected Context context;

	/** The workspace that is painted on; cannot be null. */
	protected Workspace paintCanvas;

	/** The display metrics. */
	private DisplayMetrics displayMetrics;

	/** The state of the stroke being drawn. */
	private final TouchState currentStroke;

	/** The region touched by the latest stroke segment. */
	private final Rect dirtyRect;

	/** The region touched by the whole stroke. */
	private final Rect savedRect;

	/** The last touch point. */
	private final PointF lastPoint;

	/** The paint alpha. */
	protected int alpha;

	/** The opacity of the draw paint. Holds values from 0.0 to 1.0. */
	protected float opacity;

	/** The blur factor of the draw paint. */
	protected float blur;

	/** The raw width of the draw path in millimeters. */
	protected float width;

	/** The width of the draw path converted to pixels. */
	protected float scaledWidth;

	/** The applied width relative to the display's zoom factor. */
	protected float appliedWidth;

	/** The color of the stroke. */
	protected int color;


	/***************************************************************************
	 * Constructors
	 **************************************************************************/

	public AbstractBrush(Context context, Workspace scrap) {
		// The constructor calls none of the apply hooks, because subclass paints are assigned only
		// after it returns. Subclasses therefore set their own opacity, color and width.
		this.context = context;
		this.paintCanvas = scrap;

		// Read once here. applyScale uses it to turn the millimetre width into pixels.
		this.displayMetrics = context.getResources().getDisplayMetrics();

		// These objects are reused for every touch event of every stroke instead of being
		// allocated per event.
		this.currentStroke = new TouchState();
		this.dirtyRect = new Rect();
		this.savedRect = new Rect();
		this.lastPoint = new PointF();
	}

	/***************************************************************************
	 * Listener Methods
	 **************************************************************************/

	public void setListener(Listener l) {
		// notifyUndoRecord calls the listener without a null check, so it must be set before the
		// first stroke finishes with a captured bitmap.
		listener = l;
	}

	/***************************************************************************
	 * Initialization Methods
	 **************************************************************************/

	public boolean isBitmapBased() {
		return false;
	}

	/***************************************************************************
	 * Tool Methods
	 **************************************************************************/

	public void setOpacity(float opacity) {
		// Setters apply only on a change, so a value equal to the current field, such as 0 on a
		// new brush, never reaches the apply hook.
		if (this.opacity != opacity) {
			this.opacity = opacity;
			// The alpha is truncated: 0.12 gives (int) 30.6 = 30.
			alpha = (int) (255 * opacity);
			applyAlpha(alpha);
		}
	}

	public void setBlur(float blur) {
		if (this.blur != blur) {
			this.blur = blur;
			applyBlur(blur);
		}
	}

	public void setColor(int color) {
		if (this.color != color) {
			this.color = color;
			applyColor(color);
		}
	}

	public void setWidth(float width) {
		if (this.width != width) {
			// The field is assigned before applyScale, which reads it to compute the pixel width.
			this.width = width;

			applyScale(paintCanvas.getController());
		}
	}

	public float getOpacity() {
		return opacity;
	}

	public float getBlur() {
		return blur;
	}

	public int getColor() {
		return color;
	}

	public float getWidth() {
		return width;
	}

	/***************************************************************************
	 * Draw Main Methods
	 **************************************************************************/

	/**
	 * Draws the given path with the scaled width, then restores the applied width.
	 */
	public void draw(Canvas canvas, Path path) {
		// scaledWidth is the width without the view zoom. appliedWidth is restored afterwards so
		// touch drawing keeps its zoom-adjusted width.
		applyWidth(scaledWidth);
		drawPath(canvas, path);
		applyWidth(appliedWidth);
	}

	/**
	 * Draws the first segment of a stroke.
	 *
	 * @param cs The current stroke object to calculate path from.
	 */
	protected void beginStroke(Canvas canvas, TouchState cs) {
		drawSegment(canvas, cs);
	}

	/**
	 * Draws the last segment of a stroke.
	 *
	 * @param cs The current stroke object to calculate path from.
	 */
	protected void continueStroke(Canvas canvas, TouchState cs) {
		drawSegment(canvas, cs);
	}

	/**
	 * Draws small segment of the paint path.
	 *
	 * @param cs The current stroke object to calculate path from.
	 */
	protected void drawSegment(Canvas canvas, TouchState cs) {

	}

	/**
	 * Draws the given paint path.
	 *
	 * @param path The path to be drawn.
	 */
	public void drawPath(Canvas canvas, Path path) {

	}

	public void onCanvasScaleChanged(CanvasController manager) {
		applyScale(manager);
	}

	/**
	 * Handles a touch event: extends the current stroke, redraws the touched
	 * region and records an undo event when the stroke ends.
	 *
	 * @param event
	 * @return false if the workspace lock could not be acquired
	 */
	public boolean onTouchEvent(MotionInfo event) {
		// Copied once so every dirty-rect update in this event uses the same width.
		float appliedWidth = this.appliedWidth;

		// Only the first pointer's coordinates are used.
		float x = event.event.getX(0);
		float y = event.event.getY(0);

		Rect r = dirtyRect;
		Rect s = savedRect;
		Workspace scrap = paintCanvas;
		Canvas canvas = scrap.getDrawCanvas();
		TouchState currentStroke = this.currentStroke;
		PointF lastPoint = this.lastPoint;

		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: // primary touch start
				currentStroke.reset();
				currentStroke.point.set(x, y);
				currentStroke.path.moveTo(x, y);
				// The pressure and the speed are kept with the stroke, and subclasses pass
				// them to their width and alpha computations.
				currentStroke.pressure = event.pressure;
				currentStroke.speed = event.speed;
				lastPoint.set(x, y);

				// s starts as a copy of r and is only widened afterwards, so at the end it bounds
				// the whole stroke for the capture and commit.
				scrap.updateDirtyRect(r, x, y, appliedWidth, true);
				s.set(r);

				// Clip and invalidate the region back to the UI
				try {
					// If waiting for the lock is interrupted, the event is dropped and false is
					// returned, but the stroke state above has already been updated.
					scrap.lock();
				} catch (InterruptedException e) {
					Log.w(tag, "onInputEvent() :: " + "ACTION_DOWN -> acquire lock failed");
					return false;
				}
				try {
					// Clipping limits the segment drawing to r, and the clip is restored before
					// the region is invalidated.
					canvas.save();
					canvas.clipRect(r);
					{
						beginStroke(canvas, currentStroke);
					}
					canvas.restore();
					scrap.invalidate(r);
				} finally {
					scrap.unlock();
				}
				break;
			case MotionEvent.ACTION_MOVE: // primary continuous touch move
				// Segments run from midpoint to midpoint with the previous touch as control point:
				// last (0,0) and new (10,4) end this segment at (5,2).
				float x2 = (lastPoint.x + x) / 2f;
				float y2 = (lastPoint.y + y) / 2f;
				// A repeated point adds nothing to the path and is ignored without drawing.
				if (lastPoint.equals(x, y)) {
					return true;
				}

				// r already holds the segment's start. Adding the end and the control point makes
				// it cover the whole quadratic curve, which stays inside the triangle of those
				// three points.
				scrap.updateDirtyRect(r, x2, y2, appliedWidth, false);
				scrap.updateDirtyRect(s, x2, y2, appliedWidth, false);
				scrap.updateDirtyRect(r, lastPoint.x, lastPoint.y, appliedWidth, false);
				scrap.updateDirtyRect(s, lastPoint.x, lastPoint.y, appliedWidth, false);
				currentStroke.pressure = event.pressure;
				currentStroke.speed = event.speed;
				currentStroke.path.quadTo(lastPoint.x, lastPoint.y, x2, y2);
				lastPoint.set(x, y);

				// Clip and invalidate the region back to the UI
				try {
					scrap.lock();
				} catch (InterruptedException e) {
					Log.w(tag, "onInputEvent() :: " + "ACTION_MOVE -> acquire lock failed");
					return false;
				}
				try {
					canvas.save();
					canvas.clipRect(r);
					{
						drawSegment(canvas, currentStroke);
					}
					canvas.restore();
					scrap.invalidate(r);
				} finally {
					scrap.unlock();
				}

				// r restarts at the new midpoint, where the next segment begins, once the drawing
				// that needed the old region is done.
				scrap.updateDirtyRect(r, x2, y2, appliedWidth, true);
				break;
			case MotionEvent.ACTION_UP: // primary touch ended
				// Clip and invalidate the rect region back to the UI
				try {
					scrap.lock();
				} catch (InterruptedException e) {
					Log.w(tag, "onInputEvent() :: " + "ACTION_UP -> acquire lock failed");
					return false;
				}
				try {
					// The last segment ends at the real touch point rather than a midpoint, so the
					// stroke reaches where the finger lifted.
					scrap.updateDirtyRect(r, x, y, appliedWidth, false);
					scrap.updateDirtyRect(s, x, y, appliedWidth, false);
					scrap.updateDirtyRect(r, lastPoint.x, lastPoint.y, appliedWidth, false);
					scrap.updateDirtyRect(s, lastPoint.x, lastPoint.y, appliedWidth, false);
					currentStroke.pressure = event.pressure;
					currentStroke.speed = event.speed;
					currentStroke.path.quadTo(lastPoint.x, lastPoint.y, x, y);
					lastPoint.set(x, y);
					canvas.save();
					canvas.clipRect(r);
					{
						continueStroke(canvas, currentStroke);
					}
					canvas.restore();

					// Capture region bitmap
					Bitmap bm = scrap.getBitmap(2, s);
					// From here the order matters: bm is attached to the builder before the stroke
					// is committed, the event reaches the listener before the region is
					// invalidated, and bm is recycled last.
					if (bm != null) {
						// Store undo information as soon as the stroke is complete
						BitmapHistoryEvent.BitmapEventBuilder builder;
						builder = new BitmapHistoryEvent.BitmapEventBuilder();
						builder.setBitmapWithClip(bm, s);
						scrap.snapshotRegion(s);
						scrap.commitStroke(3, s, false);
						notifyUndoRecord(builder.build());
						scrap.invalidate(s); // after notify bitmap available
						bm.recycle();
					} else {
						Log.e(tag, "onInputEvent() -> Failed to create "
								+ "undo history event!");
					}
				} finally {
					scrap.unlock();
				}
				break;
			case MotionEvent.ACTION_CANCEL: // primary touch canceled
				// Clip and invalidate the rect region back to the UI
				try {
					scrap.lock();
				} catch (InterruptedException e) {
					Log.w(tag, "onInputEvent() :: " + "ACTION_CANCEL -> acquire lock failed");
					return false;
				}
				try {
					// A cancelled stroke is committed over the saved rect with the flag set. Its
					// path stays until the next ACTION_DOWN resets it.
					scrap.commitStroke(3, s, true);
				} finally {
					scrap.unlock();
				}
				break;
			default:
				break;
		}
		// Unhandled actions also report true.
		return true;
	}

	public void notifyUndoRecord(HistoryEvent event) {
		listener.onRecord(event);
	}

	/***************************************************************************
	 * Non-Public Methods
	 **************************************************************************/

	/**
	 * Calculates the width changes related to screen resolution and view zoom.
	 */
	private void applyScale(CanvasController manager) {
		// 1 is the fallback when the canvas scale is 0 or the zoomed width is not positive, for
		// example for a width of 0.
		float scale = 1f;
		// Millimetres to pixels at the display's x density: 4.5 mm at 160 dpi is 4.5 * 160 / 25.4,
		// about 28.3 px.
		scaledWidth = TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_MM, width, displayMetrics);
		if (0f != manager.getScale()) {
			// Dividing by the canvas scale keeps the on-screen width constant under zoom: 28.3 px
			// at scale 2 becomes about 14.2.
			float zoomed = scaledWidth / manager.getScale();
			if (!(0f >= zoomed)) {
				scale = zoomed;
			}
		}

		// The paint only gets the zoom-adjusted width. scaledWidth is used just while draw() runs.
		if (appliedWidth != scale) {
			applyWidth(scale);

			appliedWidth = scale;
		}
	}

	protected abstract void applyAlpha(int alpha);

	protected abstract void applyColor(int color);

	protected abstract void applyBlur(float blur);

	protected abstract void applyWidth(float width);

	/***************************************************************************
	 * Inner Classes
	 **************************************************************************/

	/**
	 * Receives the undo events recorded by a brush.
	 */
	public static interface Listener {
		void onRecord(HistoryEvent event);
	}

}
