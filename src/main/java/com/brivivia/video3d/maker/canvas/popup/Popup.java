package com.brivivia.video3d.maker.canvas.popup;

import android.view.View;

/**
 * A panel shown by PopupManager in its shared PopupWindow.
 */
public interface Popup {

    View getContentView();

    void onShow();

    void onHide();
}
