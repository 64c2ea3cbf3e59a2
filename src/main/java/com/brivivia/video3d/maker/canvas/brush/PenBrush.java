package com.brivivia.video3d.maker.canvas.brush;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;

import com.brivivia.video3d.maker.canvas.Workspace;
import com.brivivia.video3d.maker.canvas.touch.TouchState;

/**
 * A pen brush whose stroke width varies with the touch input.
 */
public class PenBrush extends AbstractBrush {
	/***************************************************************************
	 * Member Fields
	 **************************************************************************/

	/** The circle radius of the previous segment. */
	private float lastRadius;

	/** */
	private final Paint paint;

	/** */
	private final float minSpeedFactor = 0.1f;

	/** */
	private final float speedRange = 60;

	/** */
	private final float[] pos = new float[2];

	/** */
	private final PathMeasure measure = new PathMeasure();

	/***************************************************************************
	 * Constructors
	 **************************************************************************/

	public PenBrush(Context context, Workspace scrap) {
		super(context, scrap);

		// Initialize the paint graphics
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStyle(Paint.Style.FILL);
		// The paint must exist before the setters below, which reach it through the apply hooks.
		this.paint = paint;

		// Alpha becomes 255, and applyColor forces full alpha anyway, so the pen always draws
		// opaque.
		setOpacity(100.f / 100.f);
		setColor(Color.BLACK);
		setWidth(1.5f + 0.0f);
	}

	/***************************************************************************
	 * Draw Methods
	 **************************************************************************/

	@Override
	protected void applyAlpha(int alpha) {

		//
	}

	@Override
	protected void applyColor(int color) {
		Paint paint = this.paint;
		paint.setColor(Color.argb(0xff, Color.red(color), Color.green(color),
				Color.blue(color)));
	}

	@Override
	protected void applyBlur(float blur) {
		//
	}

	@Override
	protected void applyWidth(float width) {
		Paint paint = this.paint;
		paint.setStrokeWidth(width);
	}

	/**
	 * Computes the circle radius; faster input gives a thinner line.
	 *
	 * @param speed
	 * @return
	 */
	private float computeWidth(float speed) {
		// s falls from 1 at input 0 to 0.01 at input 59.4 and above, so faster input thins the
		// line.
		float s = 1f - Math.min(speed / speedRange, 0.99f);
		float w = appliedWidth / 2;
		// width here is the millimetre setting, not pixels: 1.5 mm with half-width 5 gives a floor
		// of max(0.15, 0.2) * 5 = 1.
		float min = Math.max(minSpeedFactor, Math.max(Math.min(width, 10f) / 10f, 0.2f) * w);
		float max = w * 1.2f;
		w *= s;

		return Math.max(Math.min(w, max), min);
	}

	@Override
	public void drawPath(Canvas canvas, Path path) {
		Paint paint = this.paint;
		float[] pos = this.pos;
		PathMeasure measure = this.measure;

		measure.setPath(path, false);
		float pathLength = measure.getLength();
		// One dot per whole pixel of length, so a path shorter than 1 px draws nothing.
		int end = (int) (pathLength / 1f);
		float w1 = paint.getStrokeWidth() / 2f;
		// The narrowest radius is max(width / 10, 0.2) of w1, so 1.5 mm narrows to 20%.
		float w2 = Math.max(width / 10f, 0.2f) * w1;
		float w3 = w1;
		float dw = 0f;
		// Taper from 5% to 30% of the length, then widen back from 70% to 95%
		for (int i = 0; i < end; i++) {
			// Thresholds use integer division, and on short paths several coincide, so only the
			// first matching branch applies. With end 100, the radius changes by (w2 - w1) / 25
			// per pixel from pixel 5.
			if (i == (5 * end / 100)) {
				dw = (w2 - w3) / (30f * end / 100f - i);
			} else if (i == (30 * end / 100)) {
				dw = 0f;
			} else if (i == (70 * end / 100)) {
				dw = (w1 - w3) / (95f * end / 100f - i);
			} else if (i == (95 * end / 100)) {
				dw = 0f;
			}

			measure.getPosTan(1f * i, pos, null);
			canvas.drawCircle(pos[0], pos[1], w3, paint);
			w3 += dw;
		}
	}

	/**
	 * Resets the radius and draws the first segment.
	 *
	 * @param cs The current stroke object to calculate path from.
	 */
	@Override
	public void beginStroke(Canvas canvas, TouchState cs) {
		// Each stroke starts its size ramp from the full half applied width.
		lastRadius = appliedWidth / 2f;
		super.beginStroke(canvas, cs);
	}

	/**
	 * Draws small segment of the paint path.
	 *
	 * @param cs The current stroke object to calculate path from.
	 */
	@Override
	public void drawSegment(Canvas canvas, TouchState cs) {
		float width = 0f;
		float step = 0f;
		float[] pos = this.pos; // reference variable on stack
		Paint paint = this.paint;
		PathMeasure measure = this.measure;

		measure.setPath(cs.path, false);
		float pathLength = measure.getLength();
		// Dot spacing is 10% of the stroke width, kept within 1 to 10 px.
		float spacing = Math.min(Math.max(paint.getStrokeWidth() * 0.1f, 1f), 10f);
		width = computeWidth(cs.speed);

		// Thin brushes start wide and narrow over the first part of the stroke
		float ro = 800f * Math.min(this.width, 10f) / 10f;
		// ro is 800 per 10 mm of width, capped at 10 mm, so it is 120 for 1.5 mm. Math.max keeps
		// the input-based width when that is larger.
		if (this.width < 4f && cs.distance <= (ro * spacing)) {
			width = Math.max((1f - (cs.distance / ro * spacing)) * paint.getStrokeWidth() / 2f, width);
		}
		if (0f == pathLength) { // draw point
			canvas.drawCircle(cs.point.x, cs.point.y, width, paint);
			cs.distance += spacing;
		} else if (cs.distance < pathLength) {
			if ((cs.distance + spacing) <= pathLength) {
				// The same linear size ramp as in drawing dots, from lastRadius to the new width.
				step = (width - lastRadius) / ((pathLength - cs.distance) / spacing);
			}

			float current = lastRadius;
			while (cs.distance <= pathLength) {
				measure.getPosTan(cs.distance, pos, null);
				canvas.drawCircle(pos[0], pos[1], current, paint);
				current += step;
				cs.distance += spacing;
			}
		}
		lastRadius = width;
	}

}
