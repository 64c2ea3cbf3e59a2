package com.brivivia.video3d.maker.canvas.history;

import android.text.TextUtils;
import android.util.Log;

import com.brivivia.video3d.maker.App;
import com.brivivia.video3d.maker.canvas.Workspace;
import com.brivivia.video3d.maker.projects.FileStorage;
import com.brivivia.video3d.maker.util.FileUtils;

import java.io.File;

/**
 * Manages history stacks defined as HistoryStack objects.<br>
 * Use this object's methods to invoke undo/redo operations.
 */
public final class HistoryManager {
    
    /**
     * Receives history state changes and is offered each undo/redo event
     * before the event handles it itself.
     */
    public interface HistoryListener {
        
        /** Invoked when the history state has changed. */
        void onHistoryChanged(boolean stackChanged, boolean canUndo, boolean canRedo);
        
        /** Offer undo item to custom history handlers. */
        boolean applyUndo(final Workspace canvas, final HistoryEvent event);
        
        /** Offer redo item to custom history handlers. */
        boolean applyRedo(final Workspace canvas, final HistoryEvent event);
    }
    
    private final Workspace canvas;
    private final HistoryListener listener;
    private final HistoryRegistry registry;
    /**
     * Null means no history is active and addEvent does nothing.
     */
    private String currentId;
    
    private HistoryStack currentStack;
    private int maxEvents;
    private int maxBytes;
    
    /**
     * Constructor.
     * @param canvas
     * @param listener
     */
    public HistoryManager(final Workspace canvas, final HistoryListener listener) {
        this.canvas = canvas;
        this.listener = listener;
        
        this.maxEvents = 50;
        // 52,428,800 bytes. Both limits apply to the sum over all stacks in the registry, not only
        // the active one.
        this.maxBytes = 50 * 1024 * 1024; // = 50 MB
        
        this.registry = new HistoryRegistry();
        this.currentId = null;
    }
    
    
    /**
     * Sets the maximum number of events allowed to be cached. After each 
     * new event is added an automatic trimming of the event stack will make
     * sure we are well within the specified allowed limit.
     * @param maxEvents Set maximum number of events allowed.
     */
    public void setMaxEvents(final int maxEvents) {
        this.maxEvents = maxEvents;
    }
    
    
    /**
     * Sets the maximum number of bytes allowed to be cached. After each 
     * new event is added an automatic trimming of the event stack will make
     * sure we are well within the specified allowed limit.
     * @param maxBytes Set maximum amount of bytes allowed.
     */
    public void setMaxBytes(final int maxBytes) {
        this.maxBytes = maxBytes;
    }
    
    
    /**
     * Releases the history bitmap cache and deletes the history cache
     * files on a background thread.
     */
    public void clearStorage() {
        // Releases the cache before deleting files. Deletion runs on a new thread, so this returns
        // before the files are gone.
        HistoryBitmapCache.getInstance().release();

        final File dir = FileStorage.getHistoryDir(App.getAppContext());
        if (dir != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    FileUtils.cleanDirectory(dir, false);
                }
            }).start();
        }
    }
    
    
    
    /**
     * Activates the history stack for the given id, creating a new stack
     * if none exists yet.
     * @return Return true is a different History stack was opened and false if
     * the old stack is already active.
     * @param historyId Pass a unique identifier describing a HistoryStack or
     * null if you don't need any history.
     */
    public boolean setActiveHistory(final String historyId) {
        // Passing null returns true even when nothing was active. The listener is notified only if
        // a stack was actually cleared.
        boolean result = true;
        
        if (null == historyId) {
            // special case for clearing active stack
            currentId = historyId;
            
            if (currentStack != null) {
                currentStack = null;
                listener.onHistoryChanged(true, canUndo(), canRedo());
            }
        }
        else if (null == currentStack || !TextUtils.equals(historyId, currentId)) {
            // getStack with moveToEnd marks this stack as most recently used, so trimming reaches
            // it last.
            currentId = historyId;
            
            // setup a new stack for this composite
            HistoryStack stack = registry.getStack(currentId, true);
            if (stack == null) {
                stack = new HistoryStack();
                registry.putStack(currentId, stack);
            }
            
            currentStack = stack;
            listener.onHistoryChanged(true, canUndo(), canRedo());
        }
        
        // object has not changed
        else {
            result = false;
        }
        
        return result;
    }
    
    
    /**
     * @return Return true if current stack has at least 1 undo item.
     */
    public boolean canUndo() {
        return currentStack == null ? false : currentStack.canUndo();
    }
    
    
    /**
     * @return Return true if current stack has at least 1 redo item.
     */
    public boolean canRedo() {
        return currentStack == null ? false : currentStack.canRedo();
    }
    
    
    /**
     * Undo the previous action.
     */
    public void undo() {
        final Workspace canvas = this.canvas;
        
        // The event moves to the redo stack before the lock is taken, and back if the lock can't be
        // taken. The listener is offered the event first, and item.undo runs only if it declines.
        // Notification happens while the lock is held.
        HistoryEvent item = currentStack == null ? null : currentStack.undo();
        if (item != null) {
            try {
                canvas.lock();
            } catch (InterruptedException e) {
                Log.e("HistoryManager", "undo() -> Unable to acquire canvas lock!");
                currentStack.redo();
                return;
            }
            try {
                // always offer undo item to custom handler
                if (!listener.applyUndo(canvas, item)) {
                    item.undo(canvas);
                }
                
                // notify the listener
                listener.onHistoryChanged(false, canUndo(), canRedo());
            } finally {
                canvas.unlock();
            }
        }
    }
    
    
    /**
     * Redo the previously undone action.
     */
    public void redo() {
        final Workspace canvas = this.canvas;
        
        // Same order as undo: the event moves to the undo stack first, the listener gets the
        // first chance, and the listener is notified under the lock.
        HistoryEvent item = currentStack == null ? null : currentStack.redo();
        if (item != null) {
            try {
                canvas.lock();
            } catch (InterruptedException e) {
                Log.e("HistoryManager", "redo() -> Unable to acquire canvas lock!");
                currentStack.undo();
                return;
            }
            try {
                // offer redo item to custom handler
                if (!listener.applyRedo(canvas, item)) {
                    item.redo(canvas);
                }
                
                // notify the listener
                listener.onHistoryChanged(false, canUndo(), canRedo());
            } finally {
                canvas.unlock();
            }
        }
    }
    
    
    /**
     * Push a new HistoryEvent item into the the current HistoryStack.
     * If there is no active stack, calling this method will have no effect. 
     * @param event HistoryEvent object.
     */
    public void addEvent(final HistoryEvent event) {
        final HistoryStack targetStack = this.currentStack;
        
        if (targetStack != null) {
            // Pushing discards and disposes every redo event of this stack.
            targetStack.push(event);
            
            // notify about state
            listener.onHistoryChanged(false, canUndo(), canRedo());
            
            // The listener is notified before trimming, so the counts it received do not reflect
            // removals made here.
            trimToLimits();
        }
        else {
            Log.w("HistoryManager", "addHistoryEvent() -> No active history stack!");
        }
    }
    
    
    /**
     * Make sure that total size of events <= allowed limit.
     */
    private void trimToLimits() {
        // sizes[0] is bytes and sizes[1] is event count, recomputed after every removal. Each pass
        // removes one event from the least recently used stack or drops one empty inactive stack.
        // For example, with maxEvents 50 and 51 events, one oldest event goes. The loop stops
        // early if the emptied stack is the active one.
        int[] sizes = new int[2];
        registry.sumSizes(sizes);
        
        int maxEvents = this.maxEvents;
        int maxBytes = this.maxBytes;
        while (sizes[0] > maxBytes || sizes[1] > maxEvents) {
            // find the oldest stack
            String historyId = registry.oldestId();
            if (historyId == null) {
                Log.e("HistoryManager", "WOW SHOULD NEVER BE HERE! Jordan's fault!");
                break;
            }
            
            HistoryStack stack = registry.getStack(historyId, false);

            // stack is empty
            if (!stack.removeOldest()) {
                // if stack is the active stack we cannot remove it! 
                if (TextUtils.equals(historyId, currentId)) {
                    Log.e("HistoryManager", "WOW SHOULD NEVER BE HERE! Jordan's fault!");
                    break;
                }
                
                // we can fully remove other stacks
                registry.removeStack(historyId);
                stack.clear();
            }
            else {
            	Log.i("TEST", "Success removing HistoryEvent");
            }
            
            // get size again and try to trim old stack
            registry.sumSizes(sizes);
        }
    }
}
