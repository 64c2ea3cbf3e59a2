/*
 * Inflates its own layout into this horizontal LinearLayout and forwards clicks on the navigation
 * and action buttons to one listener. Clicks made before a listener is set are ignored. Callers
 * change the icon and action text through the setters, and the title through the exposed TextView.
 */
package com.brivivia.video3d.maker.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivivia.video3d.maker.R;

/**
 * Title bar of a dialog screen: a navigation icon (close/back), a title and a text action button
 * (id R.id.action).
 */
public class DialogActionBar extends LinearLayout {
    private final ImageButton navigationButton;
    private final TextView titleView;
    private final Button actionButton;
    private DialogActionListener listener;

    public DialogActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        // Attaches the inflated layout to this view. The lookups below need that layout to define
        // navigation, title and action with these widget types; a missing id fails with a
        // NullPointerException when click listeners are set.
        LayoutInflater.from(context).inflate(R.layout.widget_dialog_action_bar, this, true);

        navigationButton = (ImageButton) findViewById(R.id.navigation);
        titleView = (TextView) findViewById(R.id.title);
        actionButton = (Button) findViewById(R.id.action);

        navigationButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != listener) {
                    listener.onNavigationClick();
                }
            }
        });
        actionButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != listener) {
                    listener.onActionClick();
                }
            }
        });
    }

    /**
     * Replaces any earlier listener; passing null makes both buttons do nothing.
     */
    public void setOnActionClick(DialogActionListener listener) {
        this.listener = listener;
    }

    public TextView getTitleTextView() {
        return titleView;
    }

    public void setNavigationImageResource(int resId) {
        navigationButton.setImageResource(resId);
    }

    public void setActionText(int resId) {
        actionButton.setText(resId);
    }

    public interface DialogActionListener {
        void onNavigationClick();

        void onActionClick();
    }
}
