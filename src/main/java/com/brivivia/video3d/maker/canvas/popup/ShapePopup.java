/*
 * Shows three shape buttons and keeps them in step with the draw tool taken from the ToolManager.
 * A click sets the tool's shape to the button's index plus one, then the buttons are reselected
 * from the tool's current value. setToolManager must run before the popup is shown or clicked,
 * since both read drawTool.
 */
package com.brivivia.video3d.maker.canvas.popup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.brivivia.video3d.maker.R;
import com.brivivia.video3d.maker.canvas.ToolManager;
import com.brivivia.video3d.maker.canvas.tool.DrawTool;

/**
 * Ruler panel: picks the shape the draw tool (tool 9) constrains strokes to while its overlay is
 * on. DrawTool shapes are 1 line, 2 ellipse and 3 rectangle.
 */
public class ShapePopup extends LinearLayout implements Popup {

    private final View[] shapeButtons;
    private DrawTool drawTool;

    private View.OnClickListener buttonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Button order line, ellipse, rectangle maps indices 0 to 2 onto shapes 1 to 3; e.g.
            // the rectangle button at index 2 sets shape 3.
            for (int i = 0; i < shapeButtons.length; i++) {
                if (shapeButtons[i] == v) {
                    drawTool.setTool(i + 1);
                }
            }
            updateButtons();
        }
    };

    public ShapePopup(Context context) {
        super(context);

        LayoutInflater.from(context).inflate(R.layout.popup_shape_settings, this, true);
        shapeButtons = new View[]{
                findViewById(R.id.shapeLine), findViewById(R.id.shapeEllipse), findViewById(R.id.shapeRect)};
        for (View button : shapeButtons) {
            button.setOnClickListener(buttonListener);
        }
    }

    public void setToolManager(ToolManager toolManager) {
        drawTool = (DrawTool) toolManager.getTool(9);
        updateButtons();
    }

    @Override
    public View getContentView() {
        return this;
    }

    @Override
    public void onShow() {
        updateButtons();
    }

    @Override
    public void onHide() {
    }

    /**
     * Selection is read back from the tool rather than from the click, so the buttons show
     * whatever shape the tool ends up holding.
     */
    private void updateButtons() {
        for (int i = 0; i < shapeButtons.length; i++) {
            shapeButtons[i].setSelected(drawTool.getTool() == i + 1);
        }
    }
}
