/*
 * Draws the sample text "Abc" with the TextTool's paint, centred vertically and placed
 * horizontally by the tool's alignment. Call refresh to redraw after the tool changes.
 */
package com.brivivia.video3d.maker.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.brivivia.video3d.maker.canvas.tool.TextTool;

/**
 * Preview of sample text in the text tool's font, size, opacity and alignment.
 */
public class TextToolPreviewView extends View {

    private TextTool textTool;

    public TextToolPreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTextTool(TextTool textTool) {
        this.textTool = textTool;
        invalidate();
    }

    public void refresh() {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (null == textTool) {
            return;
        }
        // This is the tool's own paint, so the text alignment set below stays on it after drawing.
        TextPaint paint = textTool.getPaint();
        float x;
        Layout.Alignment alignment = textTool.getAlignment();
        if (Layout.Alignment.ALIGN_CENTER == alignment) {
            paint.setTextAlign(Paint.Align.CENTER);
            x = getWidth() / 2f;
        } else if (Layout.Alignment.ALIGN_OPPOSITE == alignment) {
            paint.setTextAlign(Paint.Align.RIGHT);
            x = getWidth() - getPaddingRight();
        } else {
            paint.setTextAlign(Paint.Align.LEFT);
            x = getPaddingLeft();
        }
        // Centres the glyphs vertically; ascent is negative. For example, height 100, ascent -30
        // and descent 8 give a baseline at (100 + 30 - 8) / 2 = 61.
        float y = (getHeight() - paint.ascent() - paint.descent()) / 2f;
        canvas.drawText("Abc", x, y, paint);
    }
}
