package com.brivivia.video3d.maker.canvas.history;

import com.brivivia.video3d.maker.canvas.Workspace;

/**
 * Base for undo/redo entries. Once disposed, undo and redo do nothing, so a disposed event can
 * stay in a list without touching the workspace.
 */
public abstract class HistoryEvent {

    private boolean disposed;

    /**
     * Returns the ID of the tool that recorded this event.
     * */
    public abstract int getToolId();

    /**
     * Returns the size of this event in bytes.
     * */
    public abstract int getByteSize();

    /**
     * Gives the event a chance to do clean-up. Runs only once.
     * */
    public void dispose () {
        // The flag is set only after onDispose returns, so if onDispose throws, a later dispose
        // call runs it again.
        if (!disposed) {
            onDispose();
            disposed = true;
        }
    }

    /** Forces implementing classes to specify what should be cleaned up. */
    protected abstract void onDispose();

    /**
     * Redoes this event unless it has been disposed.
     * */
    public void redo(Workspace workspace) {
        if (!disposed) {
            performRedo(workspace);
        }
    }

    /** To customize your event you must implement how it should be redone. */
    protected abstract void performRedo(Workspace workspace);

    /**
     * Undoes this event unless it has been disposed.
     * */
    public void undo(Workspace workspace) {
        if (!disposed) {
            performUndo(workspace);
        }
    }

    /** To customize your event you must implement how it should be undone. */
    protected abstract void performUndo(Workspace workspace);
}
