/*
 * Base for the canvas tools. It keeps the workspace and a callback for subclasses, requires a draw
 * method, and offers a scale-change hook that does nothing by default.
 */
package com.brivivia.video3d.maker.canvas.shape;

import android.graphics.Canvas;
import android.graphics.Rect;

import com.brivivia.video3d.maker.canvas.CanvasController;
import com.brivivia.video3d.maker.canvas.Workspace;

public abstract class Tool {
    final Workspace view;
    final Callback callback;

    public Tool(Workspace view, Callback callback) {
        this.view = view;
        this.callback = callback;
    }

    public void onCanvasScaleChanged(CanvasController controller) {
    }

    protected void notifyCallback() {
        // A null callback throws here.
        callback.run();
    }

    public abstract void draw(Canvas c, Rect dirtyRect);

    public interface Callback {
        void run();
    }
}
