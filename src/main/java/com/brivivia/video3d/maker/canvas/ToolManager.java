package com.brivivia.video3d.maker.canvas;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

import com.brivivia.video3d.maker.canvas.history.HistoryEvent;
import com.brivivia.video3d.maker.canvas.tool.BitmapTool;
import com.brivivia.video3d.maker.canvas.tool.DrawTool;
import com.brivivia.video3d.maker.canvas.tool.EraseTool;
import com.brivivia.video3d.maker.canvas.tool.EyeDropperTool;
import com.brivivia.video3d.maker.canvas.tool.IntParameter;
import com.brivivia.video3d.maker.canvas.tool.TextTool;
import com.brivivia.video3d.maker.canvas.tool.Tool;
import com.brivivia.video3d.maker.canvas.tool.TransformTool;
import com.brivivia.video3d.maker.canvas.element.BitmapElement;
import com.brivivia.video3d.maker.canvas.touch.MotionInfo;
import com.brivivia.video3d.maker.stylus.StylusUtils;
import com.brivivia.video3d.maker.util.BundleSerializer;

import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

/** 
 * Delegates work to various tools.
 */
public final class ToolManager implements Tool.ToolHost {
    
    // listener that passes messages from a child tool
    private TextTool.TextListener toolCallback = new TextTool.TextListener() {
        // Forwards the text tool's input string and position to every registered listener.
        @Override
        public void onPosition(String input, float x, float y) {
            for (ToolListener listener : listeners) {
                listener.onInputEvent(input, x, y);
            }
        }
    };
    
    
    // bitmap callback
    private BitmapTool.BitmapCallback bitmapCallback = new BitmapTool.BitmapCallback() {
        @Override
        public void onBitmap(Bitmap source, Path path, RectF position) {
            // create a new BitmapElement for transform tool
            BitmapElement bitmapElem = new BitmapElement();
            // Selecting tool 8 deactivates the current tool and keeps it as the previous tool. The
            // transform tool then gets an element built from the callback's bitmap and bounds,
            // plus the path.
            bitmapElem.setBitmap(source);
            bitmapElem.setBounds(position);
            // 8 is the transform tool
            TransformTool transform = (TransformTool) selectTool(8);
            transform.setTransformPath(bitmapElem, path, true);
        }
    };

    
    private final Context context;
    
    // Our parent. 
    private final Host host;
    
    private final Workspace canvas;
    /**
     * Distance in pixels the first pointer must travel from the down point before the gesture
     * counts as moved.
     */
    private final int touchSlop;
    private final PointF downPoint;
    private final PointF lastPoint;
    /**
     * Set at most once per gesture, when the slop is first exceeded. Cleared on ACTION_UP or
     * ACTION_CANCEL.
     */
    boolean moved;
    
    private boolean stylusMode;
    /**
     * Reused for every event. pointerType is 0 for finger and 1 for stylus.
     */
    private final MotionInfo pointerState;
    /**
     * Bits: 1 finger input, 2 stylus input, 4 finger pressure, 8 stylus pressure.
     */
    private int inputMask;
    
    private final Set<ToolListener> listeners;
    private VelocityTracker velocityTracker;
    
    // previously active tool
    private Tool previousTool;
    
    // the currently active tool
    private Tool activeTool;
    
    /**
     * Tools are created lazily by getTool and only non-null tools are stored.
     */
    private final SparseArray<Tool> tools;
    /**
     * One bundle per tool id. release() leaves these in place, so a tool created again starts from
     * its last state.
     */
    private final SparseArray<Bundle> toolStates;
    
    
    /**
     * Constructor.
     * @param context Pass any valid context.
     * @param canvas Canvas the tools work on.
     * @param host Parent host manager. 
     */
    public ToolManager(final Context context, final Workspace canvas, final Host host) {
        this.context = context;
        this.canvas = canvas;
        this.host = host;
        
        this.stylusMode = StylusUtils.isStylusMode(context);
        
        listeners = new HashSet<ToolListener>();
        
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        downPoint = new PointF();
        lastPoint = new PointF();
        
        // finger (1), stylus (2) and stylus pressure (8)
        inputMask = 11;
        
        previousTool = null;
        activeTool = null;
        tools = new SparseArray<Tool>();
        toolStates = new SparseArray<Bundle>();
        
        pointerState = new MotionInfo();
    }
    
    
    /**
     * Add a listener for ToolManager events.
     * @param listener Listener.
     */
    public void addListener(final ToolListener listener) {
        listeners.add(listener);
    }
    
    
    /**
     * Release resources.
     */
    public void release() {
        // The active tool is reset before it is deactivated. Saved states in toolStates are kept.
        final SparseArray<Tool> tools = this.tools;
        
        // reset current tool
        if (activeTool != null) {
            activeTool.reset();
            activeTool.deactivate();
            activeTool = null;
        }
        
        // release last tool
        previousTool = null;
        
        // destroy all created tools
        for (int n = 0; n < tools.size(); n++) {
            Tool tool = tools.valueAt(n);
            if (tool != null) {
                tool.destroy();
            }
        }
        tools.clear();
        
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }
    
    
    /**
     * Attempt to restore the state of all tools.
     * @param state Same input from saveState();
     */
    public void restoreState(final String state) {
        // Expects repeated triples "label@toolId@data". A missing token or a non-numeric id
        // throws. States for tools not created yet are kept and applied later in getTool.
        final SparseArray<Tool> tools = this.tools;
        final SparseArray<Bundle> toolStates = this.toolStates;
        
        if (state != null) {
            StringTokenizer st = new StringTokenizer(state, "@");
            
            while (st.hasMoreElements()) {
                st.nextElement(); // ignore label
                int toolId = Integer.parseInt((String) st.nextElement());
                String data = (String) st.nextElement();
                
                Bundle bundle = BundleSerializer.decode(data);
                toolStates.put(toolId, bundle);
                
                Tool tool = tools.get(toolId);
                if (tool != null) {
                    tool.loadState(bundle);
                }
            }
        }
    }
    
    
    /**
     * Get the save state for all previously used tools.
     * @return Save state. Pass into restoreState(). 
     */
    public String saveState() {
        // Live tools write their current state into their bundle before encoding. An id whose
        // encoding is empty is left out. Output looks like "id@9@<data>@".
        final SparseArray<Tool> tools = this.tools;
        final SparseArray<Bundle> toolStates = this.toolStates;
        
        StringBuilder builder = new StringBuilder();
        for (int n = 0; n < toolStates.size(); n++) {
            Bundle bundle = toolStates.valueAt(n);
            if (bundle != null) {
                int toolId = toolStates.keyAt(n);
                Tool tool = tools.get(toolId);
                if (tool != null) {
                    tool.saveState(bundle);
                }
                
                String saveData = BundleSerializer.encode(bundle);
                if (saveData.length() > 0) {
                    builder.append("id@" + toolId + "@" + saveData + "@");
                }
            }
        }
        
        return builder.toString();
    }
    
    
    /**
     * Set the input flags that descripe what type of input will be delivered.
     * @param flags Input mask describing valid inputs. Combine multiple 
     * masks to allow for more options.
     * @param mask Set only flags allowed in this mask. All others will remain in
     * their previous state.
     */
    public void setInputFlags(final int flags, final int mask) {
        // Only bits in mask change. For example, inputMask 11 with flags 4 and mask 6 gives (11 &
        // ~6) | (4 & 6) = 9 | 4 = 13.
        inputMask = (inputMask & ~mask) | (flags & mask);
    }
    
    
    
    /**
     * Resets the tool's in-progress work but leaves it active.
     */
    public void pauseActiveTool() {
        if (activeTool != null) {
            activeTool.reset();
        }
    }
    
    
    /**
     * Start using a different tool. Use this method when setting up the toolbar
     * buttons for instance. <br>
     * The selected tool will become active and will receive input.
     *  
     * @param toolId Requested tool id.
     * @return The active tool, or null if the current tool is busy.
     */
    public Tool selectTool(final int toolId) {
        // Returns null when the active tool is busy or the id creates no tool; the active tool is
        // then unchanged. Asking for the active tool's own id returns it without reactivating it.
        Tool candidate = activeTool; // default to current tool
        
        if (isToolBusy()) {
            Log.w("ToolManager", "setActiveTool() -> Tool is busy can not change tool!");
            candidate = null;
        }
        else if (activeTool == null || activeTool.getToolId() != toolId) {
            // dismiss current tool
            candidate = getTool(toolId);
            if (candidate != null) {
                // previousTool changes only when a tool was active, so only one step back is
                // remembered.
                if (activeTool != null) {
                    activeTool.deactivate();
                    previousTool = activeTool;
                }
                
                activeTool = candidate;
                activeTool.activate();
                
                for (ToolListener listener : listeners) {
                    listener.onToolActivated(activeTool);
                }
            }
        }
        
        return candidate;
    }
    
    
    public Tool getActiveTool() {
        return activeTool;
    }
    
    
    public int getActiveToolId() {
        return activeTool == null ? -1 : activeTool.getToolId();
    }
    
    
    /**
     * Creates the tool on first request and loads its bundle. The same bundle object stays in
     * toolStates, so saveState() later writes into it.
     */
    public Tool getTool(final int toolId) {
        final SparseArray<Tool> tools = this.tools;
        final SparseArray<Bundle> toolStates = this.toolStates;
        
        Tool tool = tools.get(toolId);
        if (tool == null) {
            tool = createTool(toolId, context, canvas);
            if (tool != null) {
                Bundle state = toolStates.get(toolId);
                if (state == null) {
                    state = new Bundle();
                    toolStates.put(toolId, state);
                }
                
                tool.loadState(state);
                tools.put(toolId, tool);
            }
            else {
                Log.w("ToolManager", "getTool() -> Unable to create tool! Invalid toolId? toolId=" + toolId);
            }
        }
        
        return tool;
    }
    
    
    /**
     * Check if current tool is busy.
     * @return Return true if current tool is busy.
     */
    public boolean isToolBusy() {
       // A busy tool blocks both selectTool and restorePreviousTool.
       return activeTool == null ? false : activeTool.isBusy();
    }
    
    
    /**
     * Only an active tool with the event's tool id gets the event. Returning false lets the
     * history manager apply the event itself.
     */
    public boolean applyUndo(final Workspace canvas, final HistoryEvent event) {
        boolean result = false;
        
        // offer to current tool
        final Tool currentTool = getActiveTool();
        if (currentTool != null && currentTool.getToolId() == event.getToolId()) {
            result = currentTool.undo(canvas, event);
        }
        
        return result;
    }
    
    
    public boolean applyRedo(final Workspace canvas, final HistoryEvent event) {
        boolean result = false;
        
        // offer to current tool
        final Tool currentTool = getActiveTool();
        if (currentTool != null && currentTool.getToolId() == event.getToolId()) {
            result = currentTool.redo(canvas, event);
        }
        
        return result;
    }
    
    
    /**
     * Change the current canvas instance.
     * @param parent Pass any valid canvas instance. 
     */
    public void attachCanvas(final CanvasController parent) {
        // Only tools created so far are updated; tools created later do not get this call.
        SparseArray<Tool> tools = this.tools;
        final int size = tools.size();
        for (int n = 0; n < size; n++) {
            tools.valueAt(n).attachCanvas(parent);
        }
    }
    
    
    /**
     * Passes the touch event to the active tool.
     */
    @SuppressLint("NewApi")
    public boolean onTouchEvent(MotionEvent event) {
        boolean callResult = false;
        
        int action = event.getActionMasked();


        final MotionInfo pointerState = this.pointerState;
        final Workspace canvas = this.canvas;
        VelocityTracker velocityTracker = this.velocityTracker;
        
        final Tool tool = activeTool;
        if (tool == null) {
            // ignore event
        }
        
        else {
            // Rewrites the event's own action, so the tool and canvas both see the mapped action.
            if (stylusMode) {
                action = StylusUtils.mapAction(action);
                event.setAction(action);
            }
            
            // A rejected down returns false before the tracker and points are reset.
            if (action == MotionEvent.ACTION_DOWN) {
                // select pointer
                if (MotionEvent.TOOL_TYPE_STYLUS == event.getToolType(0)) {
                    // 1 = stylus pointer
                    pointerState.pointerType = 1;
                    // stylus input flag
                    if ((inputMask & 2) == 0) {
                        return false; // skip now
                    }
                }
                else {
                    // 0 = finger pointer
                    pointerState.pointerType = 0;
                    // finger input flag
                    if ((inputMask & 1) == 0) {
                        return false; // skip now
                    }
                }
                
                // The tracker is kept across gestures and cleared here so that velocity from the
                // previous gesture does not carry over.
                if (velocityTracker == null) {
                    velocityTracker = VelocityTracker.obtain();
                    this.velocityTracker = velocityTracker;
                }
                else {
                    velocityTracker.clear();
                }
                
                // reset velocity
                pointerState.speed = 0;
                
                // default pressure
                pointerState.pressure = 1;
                
                downPoint.set(event.getX(0), event.getY(0));
                lastPoint.set(downPoint);
            }
            
            
            // skip move events of less than one pixel
            else if (MotionEvent.ACTION_MOVE == action) {
                // Chebyshev distance. With slop 8, a move of (5, 9) from the down point gives max
                // 9 > 8, so the view's gestures are cancelled once.
                if (!moved) {
                    if (Math.max(Math.abs(downPoint.x - event.getX(0)),
                            Math.abs(downPoint.y - event.getY(0))) > touchSlop) {
                        moved = true;
                        host.cancelGestures();
                    }
                }
                
                
                // A move under one pixel on both axes is reported as handled but never reaches the
                // tool or canvas. lastPoint advances only on moves that pass. The negated
                // comparisons also treat NaN as below the threshold.
                float deltaX = Math.abs(event.getX(0) - lastPoint.x);
                float deltaY = Math.abs(event.getY(0) - lastPoint.y);
                if (!(1.f <= deltaX) && !(1.f <= deltaY)) {
                    return true;
                }
                
                lastPoint.set(event.getX(0), event.getY(0));
            }

            
            // This copy without history is recycled after both passes, so the tool and canvas must
            // not keep the reference.
            pointerState.event = (MotionEvent.obtainNoHistory(event));
            
            
            // Measured pressure replaces the default 1 only when the matching pressure bit is set.
            if (1 == pointerState.pointerType) {
                // stylus pressure flag
                if ((inputMask & 8) != 0) {
                    pointerState.hasPressure = true;
                    pointerState.pressure = event.getPressure();
                }
            }
            else {
                // finger pressure flag
                if ((inputMask & 4) != 0) {
                    pointerState.hasPressure = true;
                    pointerState.pressure = event.getPressure();
                }
            }
            
            
            // sample velocity
            velocityTracker.addMovement(event);
            // Units are pixels per 10 ms. For example, x 3 and y 4 give a speed of 5.
            velocityTracker.computeCurrentVelocity(10);
            pointerState.speed = (float) 
                    Math.sqrt(Math.pow(velocityTracker.getXVelocity(), 2d) + 
                            Math.pow(velocityTracker.getYVelocity(), 2d));
            
            // Both passes always run, and either one can make the call report the event as
            // handled.
            callResult = tool.onInputEvent(pointerState);
            
            // map the event into canvas coordinates
            canvas.mapToCanvas(pointerState.event);
            
            // second input pass
            callResult |= tool.onCanvasInputEvent(pointerState);
            
            pointerState.event.recycle();
            pointerState.event = null;
            
            
            if (MotionEvent.ACTION_UP == action || MotionEvent.ACTION_CANCEL == action) {
                moved = false;
            }
        }
        
        return callResult;
    }

    
    public void draw(final Canvas canvas, final Rect globalBounds) {
        if (activeTool != null) {
            activeTool.draw(canvas, globalBounds);
        }
    }

    
    
    /**
     * Ids: 5 erase, 6 eye dropper, 7 bitmap, 8 transform, 9 draw, 10 text. Any other id returns
     * null. Text and bitmap tools are wired to this manager's callbacks.
     */
    private Tool createTool(final int toolId, 
            final Context context, final Workspace canvas) {
        Tool tool = null;
        
        switch (toolId) {
        case 5:
            tool = new EraseTool(context, canvas, this);
            break;
            
        case 8:
            tool = new TransformTool(context, canvas, this);
            break;
            
        case 10:
            TextTool textTool = new TextTool(context, canvas, this);
            textTool.setListener(toolCallback);
            tool = textTool;
            break;
            
        case 9:
            tool = new DrawTool(context, canvas, this);
            break;
            
        case 7:
            BitmapTool bitmapTool = new BitmapTool(context, canvas, this);
            bitmapTool.setCallback(bitmapCallback);
            tool = bitmapTool;
            break;
            
        case 6:
            tool = new EyeDropperTool(context, canvas, this);
            break;
            
        default:
            // invalid!
            break;
        }
        
        return tool;
    }
    
    
    @Override
    public void onToolStateChanged(Tool tool, boolean stateBusy) {
        for (ToolListener listener : listeners) {
            listener.onToolStateChanged(tool, stateBusy);
        }
    }
    
    
    @Override
    public void onHistory(final HistoryEvent event) {
        host.addHistoryEvent(event);
    }
    
    
    @Override
    public void onCancelGestures() {
        host.cancelGestures();
    }
    
    
    /**
     * Ignored unless the caller is the active tool. The eye dropper's color goes to the previous
     * tool only if it is non-zero and that tool implements IntParameter.
     */
    @Override
    public void onToolRequest(final int toolId) {
        // valid only if the caller is the active tool
        if (activeTool != null && activeTool.getToolId() == toolId) {
            // 6 is the eye dropper tool
            if (6 == toolId) {
                // pass the picked color to the previous tool
                int color = ((EyeDropperTool) activeTool).getColor();
                if (0 != color && previousTool != null 
                        && previousTool instanceof IntParameter) {
                    ((IntParameter) previousTool).setColor(color);
                }
            }
            
            restorePreviousTool();
        } else {
            Log.w("ToolManager", "onToolDismiss() -> Invalid toolId requesting dismiss! " 
                    + "ActiveTool=" + (activeTool == null ? "none" : activeTool.toString())
                    + " callerTool=" + toolId);
        }
    }
    
    @Override
    public void onToolChanged(Tool tool) {
        for (ToolListener listener : listeners) {
            listener.onToolDeactivated(tool);
        }
    }
    
    
    /**
     * Returns one step. previousTool is cleared, and if it was null the active tool becomes null
     * and listeners receive null.
     */
    private void restorePreviousTool() {
        if (isToolBusy()) {
            Log.w("ToolManager", "setLastActiveTool() -> Tool is busy can not change tool!");
        }
        else if (activeTool != null) {
            activeTool.deactivate();
            
            activeTool = previousTool;
            previousTool = null;
            
            if (activeTool != null) {
                activeTool.activate();
            }
            
            for (ToolListener listener : listeners) {
                listener.onToolActivated(activeTool);
            }
        }
    }
    
    
    /**
     * All methods are empty defaults; override only those needed.
     */
    public static class ToolListener {
        /**
         * Called when a tool is activated.
         * @param tool The newly activated tool, may be null.
         */
        public void onToolActivated(Tool tool) {}
        
        public void onToolDeactivated(Tool tool) {}
        
        /**
         * Called when a tool reports a state change.
         * @param tool The calling tool.
         */
        public void onToolStateChanged(Tool tool, boolean hasFocus) {}

        public void onInputEvent(final String input, final float x, final float y) {}
    }
    
    
    /**
     * Receives history events and gesture-cancel requests raised by tools.
     */
    interface Host {
        void addHistoryEvent(final HistoryEvent event);
        void cancelGestures();
    }
}
