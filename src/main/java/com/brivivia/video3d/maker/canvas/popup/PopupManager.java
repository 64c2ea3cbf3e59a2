/*
 * Shows one settings panel at a time inside a single shared PopupWindow. The color picker is
 * created up front; the other panels are created on their first request and then kept. Each show
 * method compares the requested mode with the current one. For the same mode it only reshows the
 * hidden window; for a different mode it swaps the content through showPanel, which places the
 * panel beside the anchor or at the position saved for that mode. Dragging the panel content moves
 * the window and stores the new position for that mode, so reopening the panel restores it.
 * setToolManager should run before the first show call, because new panels take the toolManager
 * field as it is at creation.
 */
package com.brivivia.video3d.maker.canvas.popup;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.brivivia.video3d.maker.R;
import com.brivivia.video3d.maker.canvas.ToolManager;
import com.vblast.fclib.io.FramesManager;
import com.vblast.fclib.layers.LayersManager;

@SuppressLint("ClickableViewAccessibility")
public class PopupManager implements View.OnTouchListener {

    /**
     * Mode ids are the values of mode and the keys of savedPositions. mode starts at 0, which
     * matches none of them, so the first show call of any kind goes through showPanel.
     */
    private static final int POPUP_MODE_BRUSH_SETTINGS = 1;
    private static final int POPUP_MODE_ERASER_SETTINGS = 2;
    private static final int POPUP_MODE_TOOL_SETTINGS = 4;
    private static final int POPUP_MODE_SHAPE_SETTINGS = 5;
    private static final int POPUP_MODE_COLOR_PICKER = 6;
    private static final int POPUP_MODE_TEXT_SETTINGS = 7;

    private ToolManager toolManager;

    private PopupWindow popupWindow;
    private Context context;
    /**
     * Keeps its value after the window is dismissed, so the isXxxShowing checks also test
     * isPopupShowing.
     */
    private int mode;

    /**
     * Anchor from the last showPanel call; showPopup reuses it to reshow the window without a new
     * anchor.
     */
    private View anchorView;

    private TextSettingsView textPanel;
    /**
     * Receives onShow/onHide for whatever the window holds. It is null until the first showPanel,
     * so dismissListener and showPopup depend on a panel having been shown.
     */
    private Popup currentPanel;
    private BrushSettingsPopup brushPanel;
    private EraserSettingsPopup strokePanel;
    private ShapePopup shapePanel;
    private ToolSettingsPopup toolSettingsPanel;
    private ColorPickerPopup colorPanel;

    private PopupHost host;

    /**
     * Window position {x, y} per mode, stored the first time a mode is shown and again when each
     * drag ends.
     */
    private SparseArray<Integer[]> savedPositions;

    /**
     * Current top-left of the window, shared by all modes; showPanel reloads it from
     * savedPositions and dragging rewrites it.
     */
    private int lastX;
    private int lastY;
    /**
     * Gap between the window origin and the finger's raw position at touch-down, so the window
     * keeps that gap while it follows the finger.
     */
    private float dragOffsetX;
    private float dragOffsetY;

    private View.OnClickListener closeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            popupWindow.dismiss();
        }
    };

    private PopupWindow.OnDismissListener dismissListener = new PopupWindow.OnDismissListener() {
        @Override
        public void onDismiss() {
            currentPanel.onHide();
        }
    };

    /**
     * When the picker opens its own picker, this popup is dismissed; when that closes, showPopup
     * brings it back at the same anchor and position.
     */
    private ColorPickerPopup.ColorPickerListener colorListener = new ColorPickerPopup.ColorPickerListener() {
        @Override
        public void onColorChanged(int newColor) {
            host.onColorChanged(newColor);
        }

        @Override
        public void onPickerShown() {
            dismissPopup();
        }

        @Override
        public void onPickerHidden() {
            showPopup();
        }

        @Override
        public boolean canAddPreset() {
            return host.canShowPopups();
        }
    };

    public PopupManager(Context context, PopupHost host) {

        this.context = context;

        this.host = host;

        savedPositions = new SparseArray<>();

        popupWindow = new PopupWindow(context, null, 0);

        popupWindow.setWidth(RelativeLayout.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Soft-input settings let text fields in a panel bring up the keyboard while the popup is
        // showing.
        popupWindow.setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);

        colorPanel = new ColorPickerPopup(this.context);
        colorPanel.setOnColorChangedListener(colorListener);
    }

    /**
     * Only the color panel is updated here; other panels take the manager only when they are
     * created.
     */
    public void setToolManager(ToolManager toolManager) {
        this.toolManager = toolManager;
        colorPanel.setToolManager(this.toolManager);
    }

    public boolean isBrushPanelShowing() {
        return POPUP_MODE_BRUSH_SETTINGS == mode && isPopupShowing();
    }

    public boolean isColorPanelShowing() {
        return POPUP_MODE_COLOR_PICKER == mode && isPopupShowing();
    }

    public boolean isStrokePanelShowing() {
        return POPUP_MODE_ERASER_SETTINGS == mode && isPopupShowing();
    }

    public boolean isToolSettingsPanelShowing() {
        return POPUP_MODE_TOOL_SETTINGS == mode && isPopupShowing();
    }

    public boolean isShapePanelShowing() {
        return POPUP_MODE_SHAPE_SETTINGS == mode && isPopupShowing();
    }

    public boolean isTextPanelShowing() {
        return POPUP_MODE_TEXT_SETTINGS == mode && isPopupShowing();
    }

    public void showBrushPanel(View anchor, int align) {

        // Same mode: reshow only if the window is hidden, keeping the current content and
        // position. Calling this while the panel is already showing does nothing.
        if (POPUP_MODE_BRUSH_SETTINGS == mode) {
            if (!isPopupShowing()) {
                showPopup();
            }
        } else {

            // The panel is reused across showings, so its views and state persist after the first
            // creation.
            BrushSettingsPopup panel = brushPanel;
            if (null == panel) {
                panel = new BrushSettingsPopup(context);
                panel.setToolManager(this.toolManager);
                brushPanel = panel;
            }

            // Set before showPanel, because showPanel reads and stores savedPositions under the
            // new mode.
            mode = POPUP_MODE_BRUSH_SETTINGS;
            showPanel(panel, anchor, align);
        }
    }

    public void showStrokePanel(View anchor, int align) {

        if (POPUP_MODE_ERASER_SETTINGS == mode) {
            if (!isPopupShowing()) {
                showPopup();
            }
        } else {

            EraserSettingsPopup panel = strokePanel;
            if (null == panel) {
                panel = new EraserSettingsPopup(context);
                panel.setToolManager(this.toolManager);
                strokePanel = panel;
            }

            mode = POPUP_MODE_ERASER_SETTINGS;
            showPanel(panel, anchor, align);
        }
    }

    public void showToolSettingsPanel(View anchor, int align) {

        if (POPUP_MODE_TOOL_SETTINGS == mode) {
            if (!isPopupShowing()) {
                showPopup();
            }
        } else {
            mode = POPUP_MODE_TOOL_SETTINGS;
            final ToolSettingsPopup panel = getToolSettingsPanel();
            showPanel(panel, anchor, align);
        }
    }

    public void showShapePanel(View anchor, int align) {

        if (POPUP_MODE_SHAPE_SETTINGS == mode) {
            if (!isPopupShowing()) {
                showPopup();
            }
        } else {

            ShapePopup panel = shapePanel;
            if (null == panel) {
                panel = new ShapePopup(context);
                panel.setToolManager(this.toolManager);
                shapePanel = panel;
            }

            mode = POPUP_MODE_SHAPE_SETTINGS;
            showPanel(panel, anchor, align);
        }
    }

    public void showColorPanel(View anchor, int align) {

        if (POPUP_MODE_COLOR_PICKER == mode) {
            if (!isPopupShowing()) {
                showPopup();
            }
        } else {
            mode = POPUP_MODE_COLOR_PICKER;
            showPanel(colorPanel, anchor, align);
        }
    }

    public void showTextPanel(View anchor, int align) {

        if (POPUP_MODE_TEXT_SETTINGS == mode) {
            if (!isPopupShowing()) {
                showPopup();
            }
        } else {

            if (null == textPanel) {
                final TextSettingsView panel = new TextSettingsView(context);
                panel.setToolManager(this.toolManager);
                textPanel = panel;
            }

            mode = POPUP_MODE_TEXT_SETTINGS;
            showPanel(textPanel, anchor, align);
        }
    }

    /**
     * Dismissing fires dismissListener, so the current panel gets onHide.
     */
    public void dismissPopup() {
        if (popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    public boolean isPopupShowing() {
        return popupWindow.isShowing();
    }

    /**
     * Creates the tool settings panel if needed, so sources and the active frame can be set before
     * it is ever shown.
     */
    public void setSources(FramesManager framesManager, LayersManager layersManager) {
        getToolSettingsPanel().setSources(framesManager, layersManager);
    }

    public void setActiveFrame(long frameId) {
        getToolSettingsPanel().setActiveFrameId(frameId);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouch(View view, MotionEvent event) {

        // Example: window at lastX=100, finger down at rawX=150 gives offset -50. A move to
        // rawX=170 sets lastX=120, so the window follows the finger by 20. An update size of -1
        // keeps the current width and height.
        final int action = event.getAction();
        if (MotionEvent.ACTION_DOWN == action) {
            dragOffsetX = lastX - event.getRawX();
            dragOffsetY = lastY - event.getRawY();

        } else if (MotionEvent.ACTION_MOVE == action) {
            lastX = (int) (event.getRawX() + dragOffsetX);
            lastY = (int) (event.getRawY() + dragOffsetY);

            popupWindow.update(lastX, lastY, -1, -1);

        } else if (MotionEvent.ACTION_UP == action) {

            // Remember the position
            savedPositions.put(mode, new Integer[]{lastX, lastY});
        }
        // Returning true claims the gesture, so MOVE and UP events keep arriving here.
        return true;
    }

    private ToolSettingsPopup getToolSettingsPanel() {
        ToolSettingsPopup panel = toolSettingsPanel;
        if (null == panel) {
            panel = new ToolSettingsPopup(context);
            // The host handles the panel's tool settings callbacks.
            panel.setOnToolSettingsListener(host);
            panel.setOnFocusChangeRequestListener(new ToolSettingsPopup.OnFocusChangeRequestListener() {
                @Override
                public void onFocusChangeRequest(boolean requestFocus) {
                    // Activate/Deactivate Focus if it's needed.
                    popupWindow.setFocusable(requestFocus);
                    // update() applies the new focusable flag to a window that is already showing.
                    popupWindow.update();
                }
            });
            toolSettingsPanel = panel;
        }
        return panel;
    }

    /**
     * Reshows at the current lastX/lastY with the previous anchor and panel, without rebinding
     * content or recomputing the position.
     */
    private void showPopup() {

        if (!popupWindow.isShowing()) {
            popupWindow.showAtLocation(anchorView, Gravity.TOP | Gravity.LEFT, lastX, lastY);
            currentPanel.onShow();
        }
    }

    private void showPanel(Popup panel, View anchor, int align) {

        final View content = panel.getContentView();

        // Dismissing first gives the old panel its onHide before its content is replaced.
        dismissPopup();

        popupWindow.setContentView(content);
        popupWindow.setOnDismissListener(dismissListener);
        content.setOnTouchListener(this);
        // Every panel layout must contain a view with R.id.close; its result is used without a
        // null check.
        content.findViewById(R.id.close).setOnClickListener(closeClickListener);

        // A position saved for this mode wins over the default placement.
        if (null != savedPositions.get(mode)) {
            lastX = savedPositions.get(mode)[0];
            lastY = savedPositions.get(mode)[1];
        } else {
            int[] location = new int[2];
            anchor.getLocationInWindow(location);

            Rect anchorRect = new Rect();
            anchor.getWindowVisibleDisplayFrame(anchorRect);

            content.measure(View.MeasureSpec.UNSPECIFIED, popupWindow.getMaxAvailableHeight(content, 0));
            int popupHeight = content.getMeasuredHeight();

            // Default left edge
            if (1 == align) {
                lastX = location[0] - content.getMeasuredWidth();
            } else if (2 == align) {
                lastX = location[0] + anchor.getMeasuredWidth();
            }

            // Default top edge
            if (location[1] + popupHeight > anchorRect.height()) {
                lastY = (anchorRect.height() - popupHeight) / 2;
            } else {
                lastY = location[1];
            }

            savedPositions.put(mode, new Integer[]{lastX, lastY});
        }

        anchorView = anchor;

        currentPanel = panel;
        // Coordinates are measured from the top-left because of the TOP|LEFT gravity.
        popupWindow.showAtLocation(anchor, Gravity.TOP | Gravity.LEFT, lastX, lastY);
        currentPanel.onShow();
    }

    /**
     * The color picker's changes go to onColorChanged, and its preset check uses canShowPopups.
     */
    public interface PopupHost {

        void confirmLayerRemoval(ToolSettingsPopup.ConfirmCallback callback);

        boolean canShowPopups();

        void onColorChanged(int newColor);
    }
}
