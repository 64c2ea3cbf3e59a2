/*
 * Undo entry for a text layer that holds two complete text styles, primary and secondary. Each
 * style has its own text, alignment, font, size, colour and alpha. LayerHistoryEvent draws the
 * primary style on undo and the secondary on redo, each laid out with StaticLayout. Fonts and
 * sizes are turned into a Typeface and a pixel size when set. The font families and size resource
 * ids are also kept, so the getters can hand both styles back from a built event.
 */
package com.brivivia.video3d.maker.canvas.history;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.brivivia.video3d.maker.canvas.tool.TextTool;
import com.brivivia.video3d.maker.util.FontLoader;

public class TextHistoryEvent extends LayerHistoryEvent {

    public TextHistoryEvent (TextState state) {
        super(state);
    }

    @Override
    public int getToolId() {
        // Fixed tool id returned for every text event.
        return 10;
    }

    public int getSessionId () {
        // The cast holds because the only constructor takes a TextState.
        return ((TextState)state).sessionId;
    }

    public String getText () {
        return ((TextState)state).text;
    }

    public Layout.Alignment getAlignment () {
        return ((TextState)state).alignment;
    }

    public TextTool.FontFamily getFontSpec () {
        return ((TextState)state).fontSpec;
    }

    public int getSizeResId () {
        return ((TextState)state).sizeResId;
    }

    public int getColor () {
        return ((TextState)state).color;
    }

    public int getAlpha () {
        return ((TextState)state).alpha;
    }

    public String getSecondaryText () {
        return ((TextState)state).secondaryText;
    }

    public Layout.Alignment getSecondaryAlignment () {
        return ((TextState)state).secondaryAlignment;
    }

    public TextTool.FontFamily getSecondaryFontSpec () {
        return ((TextState)state).secondaryFontSpec;
    }

    public int getSecondarySizeResId () {
        return ((TextState)state).secondarySizeResId;
    }

    public int getSecondaryColor () {
        return ((TextState)state).secondaryColor;
    }

    public int getSecondaryAlpha () {
        return ((TextState)state).secondaryAlpha;
    }

    public static class TextState extends LayerHistoryEvent.LayerState {

        /**
         * Stored as given; in this class only getSessionId reads it.
         */
        public int sessionId;
        public String text, secondaryText;
        public Layout.Alignment alignment, secondaryAlignment;

        /**
         * Kept next to the resolved Typeface and pixel size, so the original choices can be read
         * back through the getters.
         */
        private TextTool.FontFamily fontSpec, secondaryFontSpec;
        private float size, secondarySize;
        private Typeface typeface, secondaryTypeface;
        private int color, secondaryColor, sizeResId, secondarySizeResId, alpha, secondaryAlpha;

        @Override
        public LayerHistoryEvent createEvent() {
            if (bitmap != null) {
                // Text is drawn from fields rather than from an image, so only the layer snapshot
                // counts toward byteSize.
                byteSize += bitmap.getSize();
            }

            return new TextHistoryEvent(this);
        }

        public void setSessionId (int sessionId) {
            this.sessionId = sessionId;
        }

        public void setText (String text, String secondaryText) {
            this.text = text;
            this.secondaryText = secondaryText;
        }

        public void setAlignments (Layout.Alignment primary, Layout.Alignment secondary) {
            alignment = primary;
            secondaryAlignment = secondary;
        }

        public void setFontSpecs (Context context, TextTool.FontFamily primary, TextTool.FontFamily secondary) {
            fontSpec = primary;
            secondaryFontSpec = secondary;

            if (fontSpec != null) {
                // The Typeface is looked up once here, not on each draw. A null family leaves the
                // earlier typeface, which stays null until set, and a null typeface on the paint
                // gives the default font.
                typeface = FontLoader.getTypeface(context, fontSpec.index);
            }
            if (secondaryFontSpec != null) {
                secondaryTypeface = FontLoader.getTypeface(context, secondaryFontSpec.index);
            }
        }

        public void setSizes (Context context, int primaryResId, int secondaryResId) {
            sizeResId = primaryResId;
            secondarySizeResId = secondaryResId;
            // Both resource ids are converted to pixels here, once, even though each undo or redo
            // draws only one of the two styles.
            size = TextTool.toPixels(context.getResources(), primaryResId);
            secondarySize = TextTool.toPixels(context.getResources(), secondaryResId);
        }

        public void setColors (int primary, int secondary) {
            color = primary;
            secondaryColor = secondary;
        }

        public void setAlphas (int primary, int secondary) {
            alpha = primary;
            secondaryAlpha = secondary;
        }

        @Override
        public void drawPrimary (Canvas canvas, Paint pathPaint) {
            if (matrix != null && rect != null) {
                if (path != null) {
                    canvas.drawPath(path, pathPaint);
                }

                // A new TextPaint per draw keeps the primary and secondary styles from leaking
                // into each other.
                TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
                paint.setTypeface(typeface);
                paint.setTextAlign(Paint.Align.LEFT);
                paint.setTextSize(size);
                paint.setColor(color);
                // Alpha is set after colour because setColor also overwrites alpha. For example,
                // colour 0xFF000000 then alpha 128 draws half-transparent black, while the reverse
                // order would draw it opaque.
                paint.setAlpha(alpha);

                canvas.save();
                canvas.setMatrix(matrix);
                // Clip before translating, so the clip uses rect's own coordinates. Then the
                // origin moves to rect's top-left, where the layout starts.
                canvas.clipRect(rect);
                canvas.translate(rect.left, rect.top);

                // Lines wrap at the rect width truncated to an int, so 120.7 becomes 120.
                // Multiplier 1.0 and extra 0.0 keep normal line spacing, and false drops the extra
                // font padding.
                StaticLayout layout = new StaticLayout(text, paint, (int) rect.width(), alignment, 1.0f, 0.0f, false);
                layout.draw(canvas);
                canvas.restore();
            }
        }

        @Override
        public void drawSecondary (Canvas canvas, Paint pathPaint) {
            if (inverseMatrix != null && clipRect != null) {
                if (path != null) {
                    canvas.drawPath(path, pathPaint);
                }

                TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
                paint.setTypeface(secondaryTypeface);
                paint.setTextAlign(Paint.Align.LEFT);
                paint.setTextSize(secondarySize);
                paint.setColor(secondaryColor);
                paint.setAlpha(secondaryAlpha);

                canvas.save();
                canvas.setMatrix(inverseMatrix);
                canvas.clipRect(clipRect);
                canvas.translate(clipRect.left, clipRect.top);

                // Same layout as drawPrimary, but wrapped to clipRect and drawn under
                // inverseMatrix.
                StaticLayout layout = new StaticLayout(secondaryText, paint, (int) clipRect.width(), secondaryAlignment, 1.0f, 0.0f, false);
                layout.draw(canvas);
                canvas.restore();
            }
        }
    }
}
