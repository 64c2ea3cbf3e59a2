/*
 * Draws one S-shaped cubic curve across the view through the given DrawTool, so the preview shows
 * its current brush. Nothing is drawn until a tool is set; call refresh after changing the tool's
 * settings.
 */
package com.brivivia.video3d.maker.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.brivivia.video3d.maker.canvas.tool.DrawTool;

/**
 * Preview of a sample stroke drawn with the draw tool's current brush.
 */
public class DrawToolStrokeView extends View {

    private DrawTool drawTool;
    private final Path path = new Path();

    public DrawToolStrokeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDrawTool(DrawTool drawTool) {
        this.drawTool = drawTool;
        invalidate();
    }

    public void refresh() {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (null == drawTool) {
            return;
        }
        float w = getWidth(), h = getHeight();
        // The single Path is reset and rebuilt from the current size on each draw. Its ends sit at
        // 10% and 90% of the width on the vertical centre, with control points pulling it up and
        // then down.
        path.reset();
        path.moveTo(w * 0.1f, h * 0.5f);
        path.cubicTo(w * 0.35f, h * 0.1f, w * 0.65f, h * 0.9f, w * 0.9f, h * 0.5f);
        drawTool.drawStroke(canvas, path);
    }
}
