/*
 * Base class for touch handlers. Each handler keeps the workspace and may have a brush attached.
 * innerListener relays the brush's recorded history events to this handler's listener. Subclasses
 * implement handle.
 */
package com.brivivia.video3d.maker.canvas.touch;

import com.brivivia.video3d.maker.canvas.CanvasController;
import com.brivivia.video3d.maker.canvas.Workspace;
import com.brivivia.video3d.maker.canvas.brush.AbstractBrush;
import com.brivivia.video3d.maker.canvas.history.HistoryEvent;

public abstract class TouchHandler {

    protected final Workspace canvas;
    /**接收Draw转发的Touch事件,进行处理*/
    protected AbstractBrush brush;
    private Listener listener;


    /**
     * listener must be set before an attached brush records; otherwise this call throws
     * NullPointerException.
     */
    private AbstractBrush.Listener innerListener = new AbstractBrush.Listener() {
        @Override
        public void onRecord(HistoryEvent he) {
            listener.onCommand(he);
        }
    };



    public TouchHandler(Workspace canvas) {
        this.canvas = canvas;
    }



    public void setListener(Listener listener) {
        this.listener = listener;
    }


    /***************************************************************************************************************/
    // Event callbacks
    /***************************************************************************************************************/

    public void onAttach(AbstractBrush brush) {
        // The old brush's listener is cleared first, so only the current brush feeds this handler;
        // passing null just detaches it.
        if (this.brush != null) {
            this.brush.setListener(null);
        }
        this.brush = brush;
        if (brush != null) {
            brush.setListener(innerListener);
        }
    }

    public void onAttach(CanvasController canvas) {

    }

    public abstract boolean handle(MotionInfo motionInfo);


    public interface Listener {
        void onCommand(HistoryEvent he);
    }
}
