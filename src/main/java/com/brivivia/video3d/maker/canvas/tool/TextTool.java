/*
 * Lets the user place, move, resize and restyle a block of text on the workspace image, and
 * records each change as an undoable history event. Starting an edit session copies the workspace
 * bitmap into a BitmapHelper and an AlphaMap, positions the Box, and wraps the text in a
 * StaticLayout at the box's width. Each redraw first draws the saved copy back through the
 * workspace and then draws the text, all under the workspace lock. While the box is dragged, the
 * text goes to the draw canvas; on release it is drawn onto the image canvas and a history event
 * is pushed. Events carry before and after values plus a session id, so undo and redo restore the
 * editing state only for events from the current session.
 */
package com.brivivia.video3d.maker.canvas.tool;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.brivivia.video3d.maker.R;
import com.brivivia.video3d.maker.canvas.Workspace;
import com.brivivia.video3d.maker.canvas.helper.AlphaMap;
import com.brivivia.video3d.maker.canvas.helper.BitmapHelper;
import com.brivivia.video3d.maker.canvas.history.HistoryEvent;
import com.brivivia.video3d.maker.canvas.history.TextHistoryEvent;
import com.brivivia.video3d.maker.canvas.touch.MotionInfo;
import com.brivivia.video3d.maker.util.FontLoader;

public class TextTool extends Tool implements IntParameter {

    private static final String TAG = TextTool.class.getName();

    // Default settings
    public static final Layout.Alignment DEFAULT_ALIGNMENT = Layout.Alignment.ALIGN_NORMAL;
    public static final FontFamily DEFAULT_FONT = FontFamily.SANS_SERIF;

    /**
     * Static, so every TextTool instance shares one counter; resetState increments it and
     * saveHistory stamps it on each event, which lets onUndo and onRedo ignore events from earlier
     * sessions.
     */
    private static int sessionId = 1;

    /**
     * Largest distance in pixels between down and up that onInputEvent still treats as a tap.
     */
    private final float touchSlop;

    // Rendering tools
    private final String helpText;
    /**
     * Paint used for both measuring and layout; its typeface, size, color and alpha are kept in
     * step with the fields below, and getPaint hands out a copy.
     */
    private final TextPaint textPaint;
    /**
     * Draws the help text that draw shows while no text is being edited.
     */
    private final TextPaint hintPaint;
    /**
     * Scratch matrix that notifyPosition reuses to hold the inverse of the controller's matrix, so
     * no allocation happens per tap.
     */
    private final Matrix matrix;
    /**
     * drawText unions the box's current dirty rect with lastRect, so the area the text just left
     * is repainted along with its new area.
     */
    private final Rect dirtyRect;
    private final Rect lastRect;

    /**
     * Screen position of the last ACTION_DOWN, compared with the ACTION_UP position to detect a
     * tap.
     */
    private final float[] downPoint;

    /**
     * Holds the text's transform and bounds; changes to its size reach updateLayout through
     * boxListener.
     */
    private final Box box;

    private TextListener listener;

    // State
    private boolean hidden;
    private boolean editing;
    private boolean showingHint;
    /**
     * Copy of the workspace bitmap taken when a session starts; it is drawn back before each
     * render to erase the text drawn previously.
     */
    private BitmapHelper layerCopy;
    /**
     * Built from the same copy and attached to every history event; a null value means there is no
     * active text, and saveHistory then only logs.
     */
    private AlphaMap alphaMap;
    /**
     * Cached wrapping of text; resetState sets it to null and drawText rebuilds it on demand.
     */
    private StaticLayout layout;

    /**
     * The saved* values are the state at the last pushed event and form the "before" half of the
     * next one; resetState clears them.
     */
    private Matrix savedMatrix;
    private RectF savedBounds;
    private String savedText;
    private Layout.Alignment savedAlignment;
    private FontFamily savedFont;
    private int savedSize;
    private int savedColor;
    private int savedAlpha;
    private String text;
    private Layout.Alignment alignment = DEFAULT_ALIGNMENT;
    private FontFamily font = DEFAULT_FONT;
    private int size = 50;
    private int color = Color.BLACK;
    private int alpha = 255;

    private final Box.Listener boxListener = new Box.Listener() {

        @Override
        public void onFlagsChanged(int flags) {
            // The text is re-wrapped only when the width or height changes, because the wrap width
            // depends on the box width alone; a pure move keeps the existing layout.
            if (box.hasFlag(flags, Box.FLAG_HEIGHT) || box.hasFlag(flags, Box.FLAG_WIDTH)) {
                updateLayout();
            }
        }
    };

    public TextTool(Context context, Workspace canvasHolder, ToolHost host) {
        // Registers this tool with id 10 and name "Text".
        super(context, canvasHolder, host, 10, "Text");

        this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        this.helpText = context.getResources().getString(R.string.tool_text_help_text);
        this.textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTypeface(FontLoader.getTypeface(context, font.index));
        textPaint.setTextAlign(Paint.Align.LEFT);
        // size is in sp; for example, 50 sp at a scaled density of 2.0 becomes a 100 px text size.
        textPaint.setTextSize(toPixels(context.getResources(), size));
        textPaint.setColor(Color.BLACK);
        textPaint.setAlpha(255);

        this.hintPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        hintPaint.setTextAlign(Paint.Align.LEFT);
        hintPaint.setColor(Color.BLACK);
        // Raw pixel size, not converted from sp like the text size.
        hintPaint.setTextSize(60);
        hintPaint.setShadowLayer(2, 1, 1, Color.WHITE);

        this.matrix = new Matrix();
        this.dirtyRect = new Rect();
        this.lastRect = new Rect();

        this.downPoint = new float[] {
                0.0f, 0.0f
        };

        box = new Box(context, canvasHolder, host);
        box.setListener(boxListener);
    }

    public void setListener(TextListener listener) {
        this.listener = listener;
    }

    /**
     * When hiding, the saved copy is drawn back first; redrawText then draws the text onto the
     * draw canvas instead of the image canvas.
     */
    public void setHidden(boolean hidden) {
        this.hidden = hidden;
        if (hidden && layerCopy != null) {
            canvasHolder.drawBitmap(2, layerCopy.getBitmap(), null, 0, false);
        }
        redrawText();
    }

    /**
     * If no session is active, alphaMap is null and saveHistory only logs.
     */
    public void onShown() {
        if (!hidden) {
            saveHistory();
        }
    }

    /**
     * Start editing.
     */
    public void startEditing(String text, Matrix matrix, RectF bounds) {

        // Any running session is ended visually before the reset.
        if (editing) {
            editing = false;
            canvasHolder.invalidate(null);
        }
        showingHint = false;

        // The order matters: resetState releases the old copy and bumps the session id, and only
        // then does prepareCanvas take a fresh copy of the current workspace bitmap.
        resetState();
        prepareCanvas();

        box.setMatrix(matrix);
        box.setBounds(bounds);
        editing = true;

        // A non-null text never equals the null savedText left by resetState, so this first
        // setText always pushes a history event for the new session.
        setText(text);
    }

    /**
     * Start editing.
     */
    public void startEditingAt(String text, float x, float y) {

        // When already editing, the box keeps its place and only the text changes.
        if (!editing) {
            resetState();
            prepareCanvas();

            box.setMatrix(new Matrix());
            box.setBounds(measureBounds(text));
            // Centers the box on the tap: bounds of 200 by 80 tapped at (500, 300) give a move to
            // (400, 260).
            box.moveTo(x - box.getBounds().width() / 2, y - box.getBounds().height() / 2);
        }
        editing = true;
        showingHint = false;

        setText(text);
    }

    /**
     * Returns copies, so callers cannot change the box's matrix or bounds, or the paint, behind
     * the tool's back.
     */
    public Matrix getMatrix() {
        return new Matrix(box.getMatrix());
    }

    public RectF getBounds() {
        return new RectF(box.getBounds());
    }

    public TextPaint getPaint() {
        return new TextPaint(textPaint);
    }

    public void setText(String text) {
        this.text = text;
        if (editing) {
            updateLayout();
            redrawText();

            // Only text and color changes push history directly; alignment, font, size and alpha
            // changes are recorded with the next event pushed.
            if (!this.text.equals(this.savedText)) {
                saveHistory();
            }
        }
    }

    public String getText() {
        return text;
    }

    public void setAlignment(Layout.Alignment alignment) {
        this.alignment = alignment;
        if (editing) {
            updateLayout();
            redrawText();
        }
    }

    public Layout.Alignment getAlignment() {
        return alignment;
    }

    public void setFont(FontFamily font) {
        this.font = font;
        // The typeface is updated even when not editing, so the next session starts with it.
        textPaint.setTypeface(FontLoader.getTypeface(context, this.font.index));
        if (editing) {
            updateLayout();
            redrawText();
        }
    }

    public FontFamily getFont() {
        return font;
    }

    public void setSize(int size) {
        this.size = size;
        textPaint.setTextSize(toPixels(context.getResources(), size));
        if (editing) {
            updateLayout();
            redrawText();
        }
    }

    public int getSize() {
        return size;
    }

    public void setAlpha(int alpha) {
        this.alpha = alpha;
        textPaint.setAlpha(this.alpha);
        if (editing) {
            updateLayout();
            redrawText();
        }
    }

    public int getAlpha() {
        return alpha;
    }

    @Override
    public void setColor(int color) {
        this.color = color;
        textPaint.setColor(this.color);
        // Paint.setColor also replaces the paint's alpha with the color's alpha (255 for
        // Color.BLACK), so the chosen alpha is reapplied afterwards.
        textPaint.setAlpha(alpha);

        if (editing) {
            updateLayout();
            redrawText();

            if (this.color != this.savedColor) {
                saveHistory();
            }
        }

    }

    @Override
    public int getColor() {
        return this.color;
    }

    /**
     * Converts a screen point to image coordinates by mapping it through the inverse of the
     * controller matrix, and reports an empty string when no text is being edited.
     */
    private void notifyPosition(float x, float y) {
        if (listener != null) {

            float[] points = new float[] {
                    x, y
            };

            canvasHolder.getController().matrix.invert(matrix);
            matrix.mapPoints(points);

            listener.onPosition(editing ? text : "", points[0], points[1]);
        }
    }

    private void prepareCanvas() {
        Bitmap bitmap = canvasHolder.getBitmap();
        // Takes a mutable copy; the old copy and alpha map are replaced only if this copy is
        // non-null, so both always come from the same image.
        Bitmap image = bitmap.copy(bitmap.getConfig(), true);

        if (image != null) {

            if (layerCopy != null) {
                layerCopy.release();
                layerCopy = null;
            }

            if (alphaMap != null) {
                alphaMap.release();
                alphaMap = null;
            }

            layerCopy = BitmapHelper.obtain(image);
            alphaMap = AlphaMap.fromBitmap(image);
        }
    }

    /**
     * Width is the text's single-line width capped at half the view width, and height is the
     * wrapped height capped at half the view height; for example, a 900 px line in a 1080 px wide
     * view is wrapped at 540 px.
     */
    private RectF measureBounds(String text) {
        float w = textPaint.measureText(text);
        float w2 = Math.min(w, canvasHolder.getController().getViewWidth() / 2.0f);
        StaticLayout layout = new StaticLayout(text, textPaint, (int) w2, alignment, 1.0f, 0.0f, false);
        float h = layout.getHeight();
        float h2 = Math.min(h, canvasHolder.getController().getViewHeight() / 2.0f);
        return new RectF(0, 0, w2, h2);
    }

    private void updateLayout() {
        // Wraps at the box width truncated to an int, with a negative width clamped to 0.
        this.layout = new StaticLayout(text, textPaint, (int)Math.max(box.getBounds().width(), 0), alignment, 1.0F, 0.0F, false);
    }

    /**
     * Pairs each saved value with the current one, then snapshotState makes the current values the
     * "before" state of the next event; without that step, each event would start from the
     * session's first state.
     */
    private void saveHistory() {
        if (alphaMap != null) {

            TextHistoryEvent.TextState state = new TextHistoryEvent.TextState();
            state.setSessionId(sessionId);
            state.setText(savedText, text);
            state.setAlignments(savedAlignment, alignment);
            state.setFontSpecs(context, savedFont, font);
            state.setSizes(context, savedSize, size);
            state.setColors(savedColor, color);
            state.setAlphas(savedAlpha, alpha);
            state.setMatrices(savedMatrix, new Matrix(box.getMatrix()));
            state.setRects(savedBounds, new RectF(box.getBounds()));
            state.setBitmap(alphaMap);

            pushHistory(state.createEvent());
            snapshotState();
        } else {
            Log.i(TAG, "There is no active text to save history event for...");
        }
    }

    private void snapshotState() {
        savedMatrix = new Matrix(box.getMatrix());
        savedBounds = new RectF(box.getBounds());
        savedText = text;
        savedAlignment = alignment;
        savedFont = font;
        savedSize = size;
        savedColor = color;
        savedAlpha = alpha;
    }

    /**
     * If the lock cannot be taken, nothing is drawn. Drawing the copy back first removes the text
     * rendered earlier from the image before the text is drawn again, on the image canvas or, when
     * hidden, on the draw canvas.
     */
    private void redrawText() {
        final Workspace canvasHolder = this.canvasHolder;
        try {
            canvasHolder.lock();
        } catch (InterruptedException e) {
            Log.w(TAG, "onInputEvent() -> acquire lock failed");
            return;
        }
        try {
            if (!hidden && layerCopy != null) {
                canvasHolder.drawBitmap(2, layerCopy.getBitmap(), null, 0, false);
            }
            canvasHolder.getDrawCanvas().drawColor(0, PorterDuff.Mode.CLEAR);
            drawText(hidden ? canvasHolder.getDrawCanvas() : canvasHolder.getImageCanvas());
        } finally {
            canvasHolder.unlock();
        }
    }

    /**
     * Does nothing outside a session. The layout is drawn through the box matrix, clipped to the
     * bounds and offset to their top-left corner, and then the union of the old and new dirty
     * rects is invalidated.
     */
    private void drawText(Canvas canvas) {
            if (editing) {
                if (layout == null) {
                    updateLayout();
                }

                canvas.save();
                canvas.setMatrix(box.getMatrix());
                canvas.clipRect(box.getBounds());
                canvas.translate(box.getBounds().left, box.getBounds().top);
                layout.draw(canvas);
                canvas.restore();

                dirtyRect.set(box.getDirtyRect());
                dirtyRect.union(lastRect);
                lastRect.set(box.getDirtyRect());

                canvasHolder.invalidate(dirtyRect);
            }
    }

    /**
     * Clears the draw canvas, drops the layout and the saved values, releases the copy and the
     * alpha map, and increments sessionId, so older history events no longer restore editing
     * state.
     */
    private void resetState() {
            final Workspace canvasHolder = this.canvasHolder;
            final Canvas canvas = canvasHolder.getDrawCanvas();

            try {
                canvasHolder.lock();

                canvas.drawColor(0, PorterDuff.Mode.CLEAR);

                layout = null;
                savedMatrix = null;
                savedBounds = null;
                savedText = null;
                savedAlignment = null;
                savedFont = null;
                savedSize = 0;
                savedColor = 0;
                savedAlpha = 255;

                sessionId++;

                if (layerCopy != null) {
                    layerCopy.release();
                    layerCopy = null;
                }

                if (alphaMap != null) {
                    alphaMap.release();
                    alphaMap = null;
                }

                canvasHolder.invalidate(null);
            } catch (InterruptedException e) {
                Log.w(TAG, "onInactive() -> acquire lock failed");
            } finally {
                canvasHolder.unlock();
            }
    }

    public interface TextListener {

        public void onPosition(String text, float x, float y);
    }

    /**
     * index is passed to FontLoader.getTypeface, and label is the text toString returns for
     * display.
     */
    public enum FontFamily {

        MONOSPACE(14, "Monospace"),
        HELVETICA(5, "Helvetica"),
        SANS_SERIF(12, "Sans Serif"),
        SERIF(13, "Serif"),
        FELT_TIP_WOMAN(11, "Felt Tip Woman");
        public final int index;
        public final String label;

        FontFamily(int index, String label) {
            this.index = index;
            this.label = label;
        }

        @Override
        public String toString() {
            return this.label;
        }

    }

    public static float toPixels(Resources r, float sp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, r.getDisplayMetrics());
    }

    /**
     * Draws only overlay content: the box while editing, otherwise the help text centered
     * horizontally with its baseline on the view's vertical center.
     */
    @Override
    public void draw(Canvas canvas, Rect damageRect) {
        if (editing) {
            box.draw(canvas);
        } else if (showingHint) {

            RectF bounds = canvasHolder.getController().getBounds();
            float w = hintPaint.measureText(helpText);
            canvas.drawText(helpText, bounds.centerX() - w / 2.0f, bounds.centerY(), hintPaint);
        }
    }

    @Override
    public boolean onInputEvent(MotionInfo motion) {

        boolean handled = false;

        final Workspace canvasHolder = this.canvasHolder;
        final int actionMasked = motion.event.getActionMasked();

        if (actionMasked == MotionEvent.ACTION_DOWN) {
            downPoint[0] = motion.event.getX();
            downPoint[1] = motion.event.getY();
        } else if (actionMasked == MotionEvent.ACTION_UP) {

            final float dx = motion.event.getX() - downPoint[0];
            final float dy = motion.event.getY() - downPoint[1];

            final float d = (float) Math.abs(Math.sqrt(dx * dx + dy * dy));

            if (d < touchSlop) {
                if ((motion.event.getEventTime() - motion.event.getDownTime()) <= 200) {
                    if (editing && !box.hitTest(motion.event, 0)) {

                        // Called while editing is still true, because drawText draws nothing once
                        // editing is false; this commits the final text onto the image.
                        redrawText();
                        editing = false;
                        this.canvasHolder.invalidate(null);

                        handled = true;
                    } else {
                        notifyPosition(motion.event.getX(), motion.event.getY());
                        handled = true;
                    }
                }
            }
        }

        if (editing && !handled) {

            try {
                canvasHolder.lock();
            } catch (InterruptedException e) {
                Log.w(TAG, "onInputEvent() -> acquire lock failed");
                return true;
            }
            try {
                box.onTouch(motion);

                if (actionMasked == MotionEvent.ACTION_DOWN) {
                    // On touch down the saved copy is drawn back, which removes the committed text
                    // from the image, so while dragging the text exists only on the draw canvas.
                    if (layerCopy != null) {
                        canvasHolder.drawBitmap(2, layerCopy.getBitmap(), null, 0, false);
                    }
                }
                canvasHolder.getDrawCanvas().drawColor(0, PorterDuff.Mode.CLEAR);

                switch (motion.getAction()) {

                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        // On release or cancel the text is drawn onto the image canvas and the new
                        // position is recorded in history.
                        drawText(canvasHolder.getImageCanvas());
                        saveHistory();
                        break;
                    default:
                        drawText(canvasHolder.getDrawCanvas());
                        break;

                }
            } finally {
                canvasHolder.unlock();
            }
        }

        return true;
    }

    @Override
    public boolean onUndo(Workspace canvasHolder, HistoryEvent event) {

        // performUndo always applies the event to the canvas; the tool's editing state is restored
        // only when the event belongs to the current session.
        final TextHistoryEvent state = (TextHistoryEvent) event;
        state.performUndo(canvasHolder);

        if (state.getSessionId() == sessionId) {
            // Ensure the entire layer is cleared.
            canvasHolder.getDrawCanvas().drawColor(0, PorterDuff.Mode.CLEAR);

            // Restore the values.
            final Matrix matrix = state.getMatrix();
            final RectF rect = state.getRect();

            if (matrix != null && rect != null) {

                // Immediately set the state as inactive even though it remains active, in order
                // to avoid drawing into the overlay during the update.
                editing = false;

                // Restore the matrix and bounds.
                box.setMatrix(matrix);
                box.setBounds(rect);

                // Set the properties.
                setText(state.getText());
                setAlignment(state.getAlignment());
                setFont(state.getFontSpec());
                // With editing false, none of these setters redraws or pushes history.
                setSize(state.getSizeResId());
                setColor(state.getColor());
                setAlpha(state.getAlpha());

                editing = true;

                // Rebuild the text layout.
                updateLayout();

                // The restored values become the saved state, so the next event records changes
                // relative to them.
                snapshotState();
                notifyToolChanged();
            } else {
                editing = false;
            }

            // Returns true only if a session was restored with a matrix and bounds.
            return editing;
        }

        return false;
    }

    @Override
    public boolean onRedo(Workspace canvasHolder, HistoryEvent event) {

        // Mirrors onUndo, but applies the event's after-state values.
        final TextHistoryEvent state = (TextHistoryEvent) event;
        state.performRedo(canvasHolder);

        if (state.getSessionId() == sessionId) {
            // Ensure the entire layer is cleared.
            canvasHolder.getDrawCanvas().drawColor(0, PorterDuff.Mode.CLEAR);

            // Restore the values.
            final Matrix matrix = state.getInverseMatrix();
            final RectF rect = state.getClipRect();

            if (matrix != null && rect != null) {

                // Immediately set the state as inactive even though it remains active, in order
                // to avoid drawing into the overlay during the update.
                editing = false;

                // Restore the matrix and bounds.
                box.setMatrix(matrix);
                box.setBounds(rect);

                // Set the properties.
                setText(state.getSecondaryText());
                setAlignment(state.getSecondaryAlignment());
                setFont(state.getSecondaryFontSpec());
                setSize(state.getSecondarySizeResId());
                setColor(state.getSecondaryColor());
                setAlpha(state.getSecondaryAlpha());

                editing = true;

                // Rebuild the text layout.
                updateLayout();

                // The redone values become the saved state for the next event.
                snapshotState();
                notifyToolChanged();
            } else {
                editing = false;
            }

            return editing;
        }

        return false;
    }

    @Override
    public void onActivate() {
        // No text exists until a start-editing call; until then only the help text is drawn.
        editing = false;
        showingHint = true;
        canvasHolder.invalidate(null);
    }

    @Override
    public void onDeactivate() {

        // Ends in the same state as onReset, releasing the copy and alpha map.
        resetState();

        editing = false;
        showingHint = false;
    }

    @Override
    protected void onReset() {

        resetState();

        editing = false;
        showingHint = false;
    }

    @Override
    public void onLoadState(Bundle state) {
        // These keys and defaults match onSaveState. Enum.valueOf throws IllegalArgumentException
        // for a name that is not a constant, and these setters redraw only if a session is active.
        setAlignment(Layout.Alignment.valueOf(state.getString("align", DEFAULT_ALIGNMENT.name())));
        setFont(FontFamily.valueOf(state.getString("font", DEFAULT_FONT.name())));
        setSize(state.getInt("size", 50));
        setColor(state.getInt("color", Color.BLACK));
        setAlpha(state.getInt("alpha", 255));
    }

    @Override
    public void onSaveState(Bundle state) {
        state.putString("align", getAlignment().name());
        state.putString("font", getFont().name());
        state.putInt("size", getSize());
        state.putInt("color", getColor());
        state.putInt("alpha", getAlpha());
    }

}
