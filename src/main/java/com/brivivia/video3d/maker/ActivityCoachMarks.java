/*
 * newIntent stores each screen rect in a nested Bundle under its tip key. onCreate unpacks that
 * Bundle into two parallel lists, targets and tips, looking up each key in TIPS. Both lists follow
 * the Bundle's key order. CoachMarksView converts each rect from screen coordinates into its own
 * coordinates, then draws the outline. It places the tip text below or above the rect and moves
 * the text down or up until it overlaps no tip drawn earlier.
 */
package com.brivivia.video3d.maker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Translucent help screen over the calling one: it outlines the given screen rects, each with a
 * short tip. A tap closes it. (AppPrefs.shouldShowCoachMark marks the id shown when it is asked.)
 */
public class ActivityCoachMarks extends Activity {
    private static final String EXTRA_COACH_MARK_ID = "coach_mark_id";
    private static final String EXTRA_RECTS = "rects";

    /**
     * Maps the keys callers pass in the rect map to tip strings. A key missing here still gets an
     * outline, but with an empty tip.
     */
    private static final HashMap<String, Integer> TIPS = new HashMap<>();

    static {
        TIPS.put("save", R.string.coach_mark_save);
        TIPS.put("bg_presets", R.string.coach_mark_bg_presets);
        TIPS.put("bg_import", R.string.coach_mark_bg_import);
        TIPS.put("bg_colors", R.string.coach_mark_bg_colors);
        TIPS.put("reset_zoom", R.string.coach_mark_reset_zoom);
        TIPS.put("title_buttons", R.string.coach_mark_title_buttons);
        TIPS.put("onions", R.string.coach_mark_onions);
        TIPS.put("layers", R.string.coach_mark_layers);
        TIPS.put("copy", R.string.coach_mark_copy);
        TIPS.put("draw_tools", R.string.coach_mark_draw_tools);
        TIPS.put("undo", R.string.coach_mark_undo);
        TIPS.put("redo", R.string.coach_mark_redo);
        TIPS.put("add_frame", R.string.coach_mark_add_frame);
    }

    /**
     * @return the view's bounds in screen coordinates
     */
    public static Rect getScreenRect(View view) {
        // For example, a 200×80 view whose top-left is at screen (40, 100) gives Rect(40, 100,
        // 240, 180).
        final int[] location = new int[2];
        view.getLocationOnScreen(location);
        return new Rect(location[0], location[1],
                location[0] + view.getWidth(), location[1] + view.getHeight());
    }

    public static Intent newIntent(Context context, int coachMarkId, HashMap<String, Rect> rects) {
        final Bundle bundle = new Bundle();
        for (HashMap.Entry<String, Rect> entry : rects.entrySet()) {
            // Rect is Parcelable, so each entry is stored under its own key in a nested Bundle.
            bundle.putParcelable(entry.getKey(), entry.getValue());
        }

        final Intent intent = new Intent(context, ActivityCoachMarks.class);
        intent.putExtra(EXTRA_COACH_MARK_ID, coachMarkId);
        intent.putExtra(EXTRA_RECTS, bundle);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle rects = getIntent().getBundleExtra(EXTRA_RECTS);
        final ArrayList<Rect> targets = new ArrayList<>();
        final ArrayList<String> tips = new ArrayList<>();
        if (null != rects) {
            for (String key : rects.keySet()) {
                final Integer tip = TIPS.get(key);
                targets.add((Rect) rects.getParcelable(key));
                // A string is added for every rect, empty when the key has no tip, so targets and
                // tips stay the same length and index i pairs them.
                tips.add(null != tip ? getString(tip) : "");
            }
        }
        setContentView(new CoachMarksView(this, targets, tips));
    }

    private final class CoachMarksView extends View {
        private final ArrayList<Rect> targets;
        private final ArrayList<String> tips;
        private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Reused on every draw for this view's own screen position.
         */
        private final int[] location = new int[2];
        private final String dismissText;

        CoachMarksView(Context context, ArrayList<Rect> targets, ArrayList<String> tips) {
            super(context);
            this.targets = targets;
            this.tips = tips;
            final float density = getResources().getDisplayMetrics().density;
            framePaint.setStyle(Paint.Style.STROKE);
            framePaint.setStrokeWidth(2f * density);
            framePaint.setColor(Color.YELLOW);
            textPaint.setColor(Color.WHITE);
            textPaint.setTextSize(16f * density);
            textPaint.setTextAlign(Paint.Align.CENTER);
            dismissText = getString(R.string.coach_marks_dismiss);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Dims whatever lies behind this translucent activity.
            canvas.drawColor(0xb0000000);

            // the rects are in screen coordinates
            getLocationOnScreen(location);
            // The spacing unit for all tip offsets: 1.4 times the text size.
            final float lineHeight = textPaint.getTextSize() * 1.4f;
            final ArrayList<RectF> placed = new ArrayList<>();
            for (int i = 0; i < targets.size(); i++) {
                final Rect rect = new Rect(targets.get(i));
                // Subtracting this view's screen origin turns the screen rect into view
                // coordinates.
                rect.offset(-location[0], -location[1]);
                canvas.drawRect(rect, framePaint);

                // the tip goes below a target in the upper half, above one in the lower half
                final float halfWidth = textPaint.measureText(tips.get(i)) / 2f + textPaint.getTextSize() / 2f;
                // Clamps the centre so the tip stays inside the view. For example, with width
                // 1080, a target centred at x=20 gets x=116.
                final float x = Math.max(halfWidth, Math.min(getWidth() - halfWidth, rect.exactCenterX()));
                final boolean below = rect.centerY() < getHeight() / 2;
                final RectF bounds = new RectF(x - halfWidth, 0, x + halfWidth, lineHeight);
                // Below the target, the box starts half a line under its bottom. Above it, the
                // box's bottom ends half a line over its top.
                bounds.offset(0, below ? rect.bottom + lineHeight / 2f : rect.top - 1.5f * lineHeight);
                // tips of targets side by side go on lines of their own
                for (int j = 0; j < placed.size(); j++) {
                    if (RectF.intersects(bounds, placed.get(j))) {
                        bounds.offset(0, below ? lineHeight : -lineHeight);
                        // Setting j to -1 restarts the scan after each shift, so the box ends up
                        // clear of every placed box, moving away from its target.
                        j = -1;
                    }
                }
                placed.add(bounds);
                // The baseline sits 0.3 lines above the box bottom, leaving room for descenders.
                canvas.drawText(tips.get(i), x, bounds.bottom - 0.3f * lineHeight, textPaint);
            }
            canvas.drawText(dismissText, getWidth() / 2f, getHeight() - lineHeight, textPaint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (MotionEvent.ACTION_UP == event.getActionMasked()) {
                finish();
            }
            // Every event is consumed, including ACTION_DOWN, so the gesture's ACTION_UP reaches
            // this view and closes the screen.
            return true;
        }
    }
}
