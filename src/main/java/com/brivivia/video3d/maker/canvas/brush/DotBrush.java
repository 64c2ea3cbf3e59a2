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
 * A brush that stamps circles along the stroke, varying their size and alpha
 * with the touch input.
 */
public class DotBrush extends AbstractBrush {
	/***************************************************************************
	 * Member Fields
	 **************************************************************************/

	/** The circle radius of the previous segment. */
	private float lastWidth;

	/** The alpha used for the previous segment. */
	private float previousAlpha;

	/** */
	private final Paint paint;

	/** */
	private final float[] pos = new float[2];

	/** */
	private final PathMeasure measure = new PathMeasure();

	/***************************************************************************
	 * Constructors
	 **************************************************************************/

	public DotBrush(Context context, Workspace scrap) {
		super(context, scrap);

		// Initialize the paint graphics
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStyle(Paint.Style.FILL);
		// The paint must exist before the setters below, since they reach it through the apply
		// hooks.
		this.paint = paint;

		// Opacity comes before color because applyColor builds the color from the current alpha:
		// 24 / 200 = 0.12 gives alpha 30.
		setOpacity(24.f / 200.f);
		setColor(Color.BLACK);
		setWidth(3.f + 1.5f);
	}

	/***************************************************************************
	 * Draw Methods
	 **************************************************************************/

	@Override
	protected void applyAlpha(int alpha) {
		Paint paint = this.paint;
		paint.setAlpha(alpha);
	}

	@Override
	protected void applyColor(int color) {
		Paint paint = this.paint;
		paint.setColor(Color.argb(alpha, Color.red(color), Color.green(color),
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

	@Override
	public void drawPath(Canvas canvas, Path path) {
		float[] pos = this.pos; // reference variable on stack
		Paint paint = this.paint;
		PathMeasure measure = this.measure;

		measure.setPath(path, false);
		float pathLength = measure.getLength();
		// With FILL style the stroke width only stores the dot size, and the radius is half of it.
		float radius = paint.getStrokeWidth() / 2f;

		// Dots are stamped every radius / 6 px, at most 3 px: radius 12 gives a 2 px step.
		float interval = Math.min((radius / 6f), 3f);
		float distance = 0f;
		// drawSegment changes the paint alpha per segment, so the brush alpha is restored here.
		paint.setAlpha(alpha);
		while (distance <= pathLength) {
			measure.getPosTan(distance, pos, null);
			canvas.drawCircle(pos[0], pos[1], radius, paint);
			distance += interval;
		}
	}

	/**
	 * Resets the shading state and draws the first segment.
	 *
	 * @param cs The current stroke object to calculate path from.
	 */
	@Override
	public void beginStroke(Canvas canvas, TouchState cs) {
		// Each stroke starts its alpha ramp from the brush alpha, and its first width is not
		// bounded by the last stroke.
		previousAlpha = alpha;
		lastWidth = computeWidth(cs.pressure, false);
		drawSegment(canvas, cs);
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
		float alpha = 0f;
		float[] pos = this.pos; // reference variable on stack
		Paint paint = this.paint;
		PathMeasure measure = this.measure;

		// cs.distance is the length along the path already stamped. Each call continues from it,
		// so earlier parts are not stamped again.
		measure.setPath(cs.path, false);
		float pathLength = measure.getLength();
		// Dot spacing is 8.3% of the stroke width, kept within 1 to 3 px.
		float spacing = Math.min(Math.max(paint.getStrokeWidth() * 0.083f, 1f), 3f);
		width = computeWidth(cs.pressure, true);
		alpha = computeAlpha(cs.speed);

		paint.setAlpha((int) alpha);
		// A path without length draws one dot at the touch point and still advances distance.
		if (0f == pathLength) {
			canvas.drawCircle(cs.point.x, cs.point.y, width, paint);
			cs.distance += spacing;
		} else if (cs.distance < pathLength) {
			if ((cs.distance + spacing) <= pathLength) {
				// The dot size moves linearly from lastWidth to width: going from 10 to 12 over 20
				// px at spacing 2 takes 10 steps of 0.2.
				step = (width - lastWidth) / ((pathLength - cs.distance) / spacing);
			}

			float current = lastWidth;
			while (cs.distance <= pathLength) {
				measure.getPosTan(cs.distance, pos, null);
				canvas.drawCircle(pos[0], pos[1], current, paint);
				current += step;
				cs.distance += spacing;
			}
		}
		lastWidth = width;
	}

	/***************************************************************************
	 * Non-public Methods
	 **************************************************************************/

	/**
	 * Computes the circle radius, clamped around half of the applied width.
	 *
	 * @param pressure
	 */
	private float computeWidth(float pressure, boolean record) {
		float width = appliedWidth / 2f;

		// Dots under 2 px radius ignore the input and keep their size.
		if (width < 2f) {
			return width;
		}

		float maxWidth = width * 1.2f;
		float minWidth = width * 0.8f;

		// Within a stroke each width is at least 80% of the previous one.
		if (record) {
			minWidth = Math.max(minWidth, lastWidth * 0.8f);
		}
		// The result stays within 80% to 120% of half the applied width: half-width 10 with input
		// 5 gives 12.
		return Math.max(Math.min((width * pressure), maxWidth), minWidth);
	}

	/**
	 * Computes the alpha, limited to a change of 8 from the previous one.
	 *
	 * @param speed
	 */
	private int computeAlpha(float speed) {
		// The input divided by 40 is kept within 0.001 to 1, so -120 * log10 gives 0 to 360. Input
		// 4 gives 0.1 and alpha 120.
		speed = speed / 40f;
		speed = Math.max(Math.min(speed, 1f), 0.001f);

		// Alpha stays within 20 to 120 and moves at most 8 per segment: from 30, a target of 120
		// yields 38.
		int maxAlpha = (int) Math.min(120.f, previousAlpha + 8.f);
		int minAlpha = (int) Math.max(20.f, previousAlpha - 8.f);
		float alpha = (int) (-120.f * Math.log10(speed));
		alpha = Math.max(Math.min(alpha, maxAlpha), minAlpha);

		previousAlpha = alpha;
		return (int) alpha;
	}

}
