/*
 * Wraps a SeekBar so its listener receives this PopupSeekView instead of a plain SeekBar, with the
 * progress and fromUser flag passed through unchanged.
 */
package com.brivivia.video3d.maker.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * Slider of the popup panels. setProgress from code reports fromUser = false; drags report true.
 */
public class PopupSeekView extends SeekBar {

    public PopupSeekView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Installs one OnSeekBarChangeListener, replacing any set before. Each callback calls the
     * given listener without a null check, so it must not be null.
     */
    public void setOnPopupSeekListener(final PopupSeekListener listener) {
        setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                listener.onProgressChanged(PopupSeekView.this, progress, fromUser);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                listener.onStartTrackingTouch(PopupSeekView.this);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                listener.onStopTrackingTouch(PopupSeekView.this);
            }
        });
    }

    public interface PopupSeekListener {

        void onStartTrackingTouch(PopupSeekView view);

        void onProgressChanged(PopupSeekView view, int progress, boolean fromUser);

        void onStopTrackingTouch(PopupSeekView view);
    }
}
