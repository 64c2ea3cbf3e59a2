package com.brivivia.video3d.maker.canvas.brush;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.Log;
import android.view.MotionEvent;

import com.brivivia.video3d.maker.canvas.Workspace;
import com.brivivia.video3d.maker.canvas.touch.MotionInfo;
import com.brivivia.video3d.maker.canvas.history.BitmapHistoryEvent;
import com.brivivia.video3d.maker.canvas.history.HistoryEvent;

/**
 * The eraser draw tool used for erasing parts of the painting.
 */
public class EraserBrush extends AbstractBrush {
	/***************************************************************************
	 * Member Fields
	 **************************************************************************/

	/** The paint that previews the erased area. */
	private final Paint shaderPaint;

	/** The paint that clears the erased area. */
	private final Paint clearPaint;

	/** The cursor paint. */
	private final Paint cursorPaint;

	/** The path paint. */
	private final Paint pathPaint;

	/** */
	private final Rect dirtyRect = new Rect();

	/** */
	private final Rect savedRect = new Rect();

	/** */
	private final PointF lastPoint = new PointF();

	/** The drawn path. */
	private final Path path = new Path();

	/** */
	private final PathMeasure measure = new PathMeasure();

	/** */
	private BlurMaskFilter blurFilter = null;

	/***************************************************************************
	 * Constructors
	 **************************************************************************/

	public EraserBrush(Context context, Workspace scrap) {
		super(context, scrap);

		// Initialize the draw path and graphics
		Paint p;

		// All three stroke paints use round joins and caps, so preview, clear and path draws share
		// the same outline.
		this.shaderPaint = p = new Paint();
		p.setAntiAlias(true);
		p.setFilterBitmap(true);
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeJoin(Paint.Join.ROUND);
		p.setStrokeCap(Paint.Cap.ROUND);

		this.clearPaint = p = new Paint();
		p.setAntiAlias(true);
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeJoin(Paint.Join.ROUND);
		p.setStrokeCap(Paint.Cap.ROUND);
		// CLEAR sets covered pixels to transparent, which is how the stroke erases.
		p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

		this.pathPaint = p = new Paint();
		p.setAntiAlias(true);
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeJoin(Paint.Join.ROUND);
		p.setStrokeCap(Paint.Cap.ROUND);
		p.setColor(Color.BLACK);

		// The cursor keeps the default stroke width, a hairline.
		this.cursorPaint = p = new Paint();
		p.setAntiAlias(true);
		p.setStyle(Paint.Style.STROKE);
		p.setColor(Color.BLACK);

		// The paints must exist before setWidth, which reaches them through applyWidth. Opacity
		// and color are not set because their hooks do nothing.
		setWidth(5f + 2f);
	}

	/***************************************************************************
	 * Draw Methods
	 **************************************************************************/

	@Override
	protected void applyAlpha(int alpha) {
		// N/A
	}

	@Override
	protected void applyColor(int color) {
		// N/A
	}

	@Override
	protected void applyBlur(float blur) {
		// The blur radius scales with the stroke: applied width 20 and blur 0.5 give 5 px. A
		// filter is built only for a positive radius; otherwise all three paints lose theirs.
		float radius = appliedWidth / 2f * blur;
		if (radius > 0) {
			blurFilter = new BlurMaskFilter(radius, BlurMaskFilter.Blur.NORMAL);
			shaderPaint.setMaskFilter(blurFilter);
			pathPaint.setMaskFilter(blurFilter);
			clearPaint.setMaskFilter(blurFilter);
		} else {
			shaderPaint.setMaskFilter(null);
			pathPaint.setMaskFilter(null);
			clearPaint.setMaskFilter(null);
		}
	}

	@Override
	protected void applyWidth(float width) {
		shaderPaint.setStrokeWidth(width);
		clearPaint.setStrokeWidth(width);
		pathPaint.setStrokeWidth(width);

		// The blur radius depends on the width, so it is rebuilt on every width change while blur
		// is on.
		if (blur > 0.f) {
			applyBlur(blur);
		}
	}

	@Override
	public void drawPath(Canvas canvas, Path path) {
		canvas.drawPath(path, pathPaint);
	}

	/**
	 * Handles a touch event: previews the erased path while moving and clears
	 * it from the buffer, recording an undo event, when the touch ends.
	 *
	 * @param event
	 * @return false if the workspace lock could not be acquired
	 */
	@Override
	public boolean onTouchEvent(MotionInfo event) {
		Workspace scrap = paintCanvas;
		Canvas canvas = scrap.getDrawCanvas();
		// The eraser keeps its own rects and last point. The base ones are private, and this
		// override never calls the base handler.
		PointF lastPoint = this.lastPoint;
		Rect r = dirtyRect;
		Rect s = savedRect;
		float appliedWidth = this.appliedWidth;

		float x = event.event.getX(0);
		float y = event.event.getY(0);

		float x2;
		float y2;
		Canvas c;
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: // primary touch start
				// Rebuilt for each stroke so it samples the current frameBitmap. Without a local
				// matrix its pixels line up with canvas coordinates.
				BitmapShader bmpShader = new BitmapShader(scrap.frameBitmap,
						Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
				shaderPaint.setShader(bmpShader);

				scrap.updateDirtyRect(r, x, y, appliedWidth, true);
				s.set(r);
				path.reset();
				path.moveTo(x, y);
				lastPoint.set(x, y);

				try {
					scrap.lock();
				} catch (InterruptedException e) {
					Log.w("EraserDrawPaint", "onMoveTouch() -> acquire lock failed");
					return false;
				}
				try {
					canvas.save();
					canvas.clipRect(r);
					{
						// The region is cleared, then the brush circle is filled with the
						// painting's own pixels and outlined by the cursor.
						canvas.drawColor(0, PorterDuff.Mode.CLEAR);
						// The style is switched back at once because the move handler draws the
						// path with this same paint as a stroke.
						shaderPaint.setStyle(Paint.Style.FILL);
						canvas.drawCircle(x, y, appliedWidth / 2f, shaderPaint);
						shaderPaint.setStyle(Paint.Style.STROKE);
						canvas.drawCircle(x, y, appliedWidth / 2f, cursorPaint);
					}
					canvas.restore();
					scrap.invalidate(r);
				} finally {
					scrap.unlock();
				}
				break;
			case MotionEvent.ACTION_MOVE: // primary continuous touch move
				x2 = (lastPoint.x + x) / 2f;
				y2 = (lastPoint.y + y) / 2f;
				if (lastPoint.equals(x, y)) {
					return true;
				}

				scrap.updateDirtyRect(r, x2, y2, appliedWidth, false);
				scrap.updateDirtyRect(s, x2, y2, appliedWidth, false);
				scrap.updateDirtyRect(r, lastPoint.x, lastPoint.y, appliedWidth, false);
				scrap.updateDirtyRect(s, lastPoint.x, lastPoint.y, appliedWidth, false);
				// Moves shorter than 2 px extend the path with a straight line instead of a curve.
				if (distance(x, y, lastPoint.x, lastPoint.y) < 2f) {
					path.lineTo(x2, y2);
				} else {
					path.quadTo(lastPoint.x, lastPoint.y, x2, y2);
				}
				lastPoint.set(x, y);

				try {
					scrap.lock();
				} catch (InterruptedException e) {
					Log.w("EraserDrawPaint", "onMoveTouch() -> acquire lock failed");
					return false;
				}
				try {
					canvas.save();
					canvas.clipRect(r);
					{
						// Each move clears r and redraws the whole path, clipped so only r
						// changes.
						canvas.drawColor(0, PorterDuff.Mode.CLEAR);
						canvas.drawPath(path, shaderPaint);
						canvas.drawCircle(x2, y2, appliedWidth / 2f, cursorPaint);
					}
					canvas.restore();
					scrap.invalidate(r);
				} finally {
					scrap.unlock();
				}

				// r restarts at the cursor's centre, so the next move clears the ring drawn here.
				scrap.updateDirtyRect(r, x2, y2, appliedWidth, true);
				break;
			case MotionEvent.ACTION_UP: // primary touch ended
				// Unlike the base brush, the path ends at the midpoint, and lifting at the last
				// point adds no segment.
				x2 = (lastPoint.x + x) / 2f;
				y2 = (lastPoint.y + y) / 2f;
				// Erasing goes to the buffer canvas, not the canvas the preview used.
				c = scrap.getImageCanvas();
				if (!lastPoint.equals(x, y)) {
					scrap.updateDirtyRect(r, x2, y2, appliedWidth, false);
					scrap.updateDirtyRect(s, x2, y2, appliedWidth, false);
					scrap.updateDirtyRect(r, lastPoint.x, lastPoint.y, appliedWidth, false);
					scrap.updateDirtyRect(s, lastPoint.x, lastPoint.y, appliedWidth, false);
					path.quadTo(lastPoint.x, lastPoint.y, x2, y2);
				}

				try {
					scrap.lock();
				} catch (InterruptedException e) {
					Log.w("EraserDrawPaint", "onUpTouch() -> acquire lock failed");
					return false;
				}
				try {
					// Capture the region before it is erased
					Bitmap bm = scrap.getBitmap(2, s);
					// Without a captured bitmap, nothing is erased or recorded.
					if (bm != null) {
						PathMeasure measure = this.measure;
						measure.setPath(path, false);

						c.save();
						c.clipRect(s);
						{
							float pathLength = measure.getLength();
							// A path without length, as from a tap, is erased as a filled dot. The
							// style is then set back to STROKE for later strokes.
							if (0f < pathLength) {
								c.drawPath(path, clearPaint);
							} else { // draw dot
								clearPaint.setStyle(Paint.Style.FILL);
								c.drawCircle(x, y, appliedWidth / 2f, clearPaint);
								clearPaint.setStyle(Paint.Style.STROKE);
							}
						}
						c.restore();
						// Committed after erasing and before the event is recorded. bm is recycled
						// only after the event has been built and passed on.
						scrap.commitStroke(3, s, false);

						// Create object to store undo information
						HistoryEvent evt;
						{
							BitmapHistoryEvent.BitmapEventBuilder builder;
							builder = new BitmapHistoryEvent.BitmapEventBuilder();
							builder.setBitmapWithClip(bm, s);
							evt = builder.build();
						}
						notifyUndoRecord(evt);

						// Invalidate the rect region back to workspace
						scrap.invalidate(s);
						bm.recycle();
					} else {
						Log.e("EraserDrawPaint", "onUpTouch() -> Failed to create "
								+ "undo history event!");
					}
				} finally {
					scrap.unlock();
				}
				break;
			case MotionEvent.ACTION_CANCEL: // primary touch canceled
				// A cancelled stroke never reaches the buffer, so only the preview path is
				// dropped.
				path.reset();

				// Clip and invalidate the rect region back to the UI
				try {
					scrap.lock();
				} catch (InterruptedException e) {
					Log.w("EraserDrawPaint", "onCancelTouch() -> acquire lock failed");
					return false;
				}
				try {
					scrap.commitStroke(3, s, true);
				} finally {
					scrap.unlock();
				}
				break;
			default:
				break;
		}

		return true;
	}

	/***************************************************************************
	 * Non-Public Methods
	 **************************************************************************/

	/**
	 * Calculates the distance between two points.
	 *
	 * @param x1 First point's x-coordinate.
	 * @param y1 First point's y-coordinate.
	 * @param x2 Second point's x-coordinate.
	 * @param y2 Second point's y-coordinate.
	 * @return The distance between the two points.
	 */
	private float distance(float x1, float y1, float x2, float y2) {
		float x = x2 - x1;
		float y = y2 - y1;

		// (0,0) to (3,4) gives 5.
		return (float) Math.sqrt(x * x + y * y);
	}

}
