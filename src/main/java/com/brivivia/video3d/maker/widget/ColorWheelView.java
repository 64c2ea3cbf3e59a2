/*
 * Draws a hue sweep, overlays a white-to-transparent radial gradient and draws a ring marker, then
 * turns touches into colours. onSizeChanged computes the centre, the radius and both shaders, and
 * onDraw and onTouchEvent rely on them. setActiveColor and touches both go through setColor, which
 * stores the alpha and HSV, redraws and notifies the listener with a fromUser flag.
 */
package com.brivivia.video3d.maker.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * HSV colour wheel: the angle picks the hue and the distance from the centre the saturation, at full
 * value, as drawn. The alpha of the active colour is kept.
 */
public class ColorWheelView extends View {
    private final Paint huePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint saturationPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Holds hue in degrees, saturation 0..1 and value. Touches keep value at 1, but setActiveColor
     * stores whatever value the given colour has.
     */
    private final float[] hsv = new float[]{0f, 0f, 1f};
    private int alpha = 0xff;
    private float centerX;
    private float centerY;
    private float radius;
    private ColorWheelListener listener;

    public ColorWheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        markerPaint.setStyle(Paint.Style.STROKE);
        markerPaint.setStrokeWidth(3f * getResources().getDisplayMetrics().density);
        markerPaint.setColor(Color.BLACK);
    }

    public int getActiveColor() {
        return Color.HSVToColor(alpha, hsv);
    }

    public void setActiveColor(int color) {
        setColor(color, false);
    }

    public void setOnColorChangedListener(ColorWheelListener listener) {
        this.listener = listener;
    }

    /**
     * The listener is notified for changes made from code too; fromUser lets it tell those apart
     * from touches.
     */
    private void setColor(int color, boolean fromUser) {
        alpha = Color.alpha(color);
        Color.colorToHSV(color, hsv);
        invalidate();
        if (null != listener) {
            listener.onColorChanged(color, fromUser);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        centerX = w / 2f;
        centerY = h / 2f;
        // Leaves a margin of one marker stroke width inside the smaller side, never below 1 px.
        // For example, a 200x300 view with a 6 px stroke gets radius 100 - 6 = 94.
        radius = Math.max(1f, Math.min(w, h) / 2f - markerPaint.getStrokeWidth());

        final int[] hues = new int[7];
        for (int i = 0; i < hues.length; i++) {
            // Produces hues 0, 300, 240, 180, 120, 60 and 0 again, since i = 6 wraps to 0 through
            // the modulo. The sweep therefore closes on red, and hue rises against the sweep's
            // direction.
            hues[i] = Color.HSVToColor(new float[]{(360f - 60f * i) % 360f, 1f, 1f});
        }
        huePaint.setShader(new SweepGradient(centerX, centerY, hues, null));
        saturationPaint.setShader(new RadialGradient(centerX, centerY, radius,
                Color.WHITE, Color.TRANSPARENT, Shader.TileMode.CLAMP));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawCircle(centerX, centerY, radius, huePaint);
        canvas.drawCircle(centerX, centerY, radius, saturationPaint);

        // the hue runs counter-clockwise, as in the sweep above
        final double angle = Math.toRadians(-hsv[0]);
        // Uses the same negated angle that onTouchEvent produced, so the marker lands where the
        // touch picked the colour.
        final float x = centerX + (float) Math.cos(angle) * hsv[1] * radius;
        final float y = centerY + (float) Math.sin(angle) * hsv[1] * radius;
        canvas.drawCircle(x, y, markerPaint.getStrokeWidth() * 3f, markerPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                final float dx = event.getX() - centerX;
                final float dy = event.getY() - centerY;
                // On screen, atan2 grows clockwise because y points down, so it is negated to
                // match the counter-clockwise hue. For example, a touch straight above the centre
                // (dx 0, dy -50) gives -90° and hue 90.
                float hue = (float) -Math.toDegrees(Math.atan2(dy, dx));
                // Maps the -180..180 result onto 0..360; a touch straight below the centre gives
                // -90 and becomes 270.
                if (0 > hue) {
                    hue += 360f;
                }
                // Saturation is the distance over the radius, capped at 1 so touches outside the
                // wheel pick the rim. For example, 47 px from the centre with radius 94 gives 0.5.
                final float saturation = Math.min(1f, (float) Math.hypot(dx, dy) / radius);
                // Value is forced to 1 and the stored alpha is reused, so dragging never changes
                // transparency.
                setColor(Color.HSVToColor(alpha, new float[]{hue, saturation, 1f}), true);
                return true;
        }
        return super.onTouchEvent(event);
    }

    public interface ColorWheelListener {
        void onColorChanged(int color, boolean fromUser);
    }
}
