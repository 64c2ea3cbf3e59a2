/*
 * Base class for canvas tools, holding a lifecycle state and the workspace and host that each tool
 * shares. The public methods check the state and then call the matching protected on* hook, so
 * subclasses override only the hooks. The state starts at 0, activate sets it to 1, deactivate
 * sets it back to 0, and destroy sets it to 2, after which every guarded call is logged and
 * ignored. History, busy changes and requests all go out through the ToolHost callbacks.
 */
package com.brivivia.video3d.maker.canvas.tool;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;

import com.brivivia.video3d.maker.canvas.CanvasController;
import com.brivivia.video3d.maker.canvas.Workspace;
import com.brivivia.video3d.maker.canvas.history.BitmapHistoryEvent;
import com.brivivia.video3d.maker.canvas.history.HistoryEvent;
import com.brivivia.video3d.maker.canvas.touch.MotionInfo;

public abstract class Tool {

    protected Context context;
    final Workspace canvasHolder;
    final ToolHost host;
    private final int toolId;
    private final String toolName;
    /**
     * 0 while inactive (the default), 1 while active, 2 after destroy; isActive tests for 1.
     */
    private int state;

    /**
     * Changed through setBusy, which tells the host only when the value actually changes.
     */
    boolean busy = false;

    protected Tool(Context context, Workspace canvasHolder, ToolHost host, int toolId, String toolName) {

        this.context = context;
        this.canvasHolder = canvasHolder;
        this.host = host;
        this.toolId = toolId;
        this.toolName = toolName;
    }

    public void attachCanvas(CanvasController context) {}

    /**
     * Allowed in any state except destroyed, including while inactive.
     */
    public void loadState(Bundle toolState) {
        if (2 == state) {
            Log.w("Tool", "loadToolState() -> Tool has been destroyed!");
            return;
        }

        onLoadState(toolState);
    }

    /**
     * Ignored when the tool is destroyed or already active, so onActivate runs once per
     * activation.
     */
    public void activate() {
        if (2 == state) {
            Log.w("Tool", "setActive() -> Tool has been destroyed!");
            return;
        }

        if (1 == state) {
            Log.w("Tool", "setActive() -> Already active!");
            return;
        }

        state = 1;

        onActivate();
    }

    /**
     * Only an active tool applies history; the false return here cannot be told apart from a hook
     * that made no change.
     */
    public boolean undo(Workspace canvasHolder, HistoryEvent event) {
        if (2 == state) {
            Log.w("Tool", "undoHistory() -> Tool has been destroyed!");
            return false;
        }

        if (1 != state) {
            Log.w("Tool", "undoHistory() -> Tool not active!");
            return false;
        }

        return onUndo(canvasHolder, event);
    }

    public boolean redo(Workspace canvasHolder, HistoryEvent event) {
        if (2 == state) {
            Log.w("Tool", "redoHistory() -> Tool has been destroyed!");
            return false;
        }

        if (1 != state) {
            Log.w("Tool", "redoHistory() -> Tool not active!");
            return false;
        }

        return onRedo(canvasHolder, event);
    }

    public boolean onInputEvent(MotionInfo motion) {
        return false;
    }

    public boolean onCanvasInputEvent(MotionInfo motion) {
        return false;
    }

    public void draw(Canvas canvas, Rect damageRect) {}

    /**
     * Ignored when the tool is destroyed or already inactive, which pairs each onDeactivate with
     * one onActivate.
     */
    public void deactivate() {
        if (2 == state) {
            Log.w("Tool", "setInactive() -> Tool has been destroyed!");
            return;
        }

        if (0 == state) {
            Log.w("Tool", "setInactive() -> Already inactive!");
            return;
        }

        state = 0;

        onDeactivate();
    }

    public void saveState(Bundle toolState) {
        if (2 == state) {
            Log.w("Tool", "saveToolState() -> Tool has been destroyed!");
            return;
        }

        onSaveState(toolState);
    }

    /**
     * Terminal: no method sets the state away from 2 afterwards.
     */
    public void destroy() {
        if (2 == state) {
            Log.w("Tool", "destroy() -> Tool has been destroyed!");
            return;
        }

        state = 2;

        onDestroy();
    }

    /**
     * Runs onReset only while active; any other state is logged and skipped.
     */
    public void reset() {
        if (1 != state) {
            Log.w("Tool", "reset() -> Invalid tool state=" + state + "!");
            return;
        }

        onReset();
    }

    public int getToolId() {
        return toolId;
    }

    public boolean isActive() {
        return 1 == state;
    }

    public boolean isBusy() {
        return busy;
    }

    protected void onReset() {}

    protected void onLoadState(Bundle toolState) {}

    protected void onSaveState(Bundle toolState) {}

    protected void onActivate() {}

    protected boolean onUndo(Workspace canvasHolder, HistoryEvent event) {
        return false;
    }

    protected boolean onRedo(Workspace canvasHolder, HistoryEvent event) {
        return false;
    }

    protected void onDeactivate() {}

    protected void onDestroy() {}

    /**
     * The builder's tool id ties bitmap events to this tool.
     */
    protected BitmapHistoryEvent.BitmapEventBuilder createHistoryBuilder() {
        final BitmapHistoryEvent.BitmapEventBuilder builder = new BitmapHistoryEvent.BitmapEventBuilder();

        builder.setToolId(toolId);
        return builder;
    }

    protected void pushHistory(HistoryEvent event) {
        host.onHistory(event);
    }

    protected void setBusy(boolean busy) {
        if (this.busy != busy) {
            this.busy = busy;
            host.onToolStateChanged(this, busy);
        }
    }

    protected void requestCancelGestures() {
        host.onCancelGestures();
    }

    protected void requestDeactivate() {
        host.onToolRequest(toolId);
    }

    protected void notifyToolChanged() {
        host.onToolChanged(this);
    }

    @Override
    public String toString() {
        return "Tool id=" + toolId + " name=" + toolName;
    }

    /**
     * Callbacks through which a tool reports history, changes and busy state, and asks the host to
     * cancel gestures or act on its tool id.
     */
    public interface ToolHost {

        public void onHistory(HistoryEvent event);

        public void onToolChanged(Tool tool);

        public void onToolStateChanged(Tool tool, boolean busy);

        public void onToolRequest(int toolId);

        public void onCancelGestures();
    }

}
