/*
 * Drives freehand drawing on the workspace. It picks a touch handler by tool type, a shape tool by
 * tool number and a brush by index, then routes input to them. getOrCreateBrush creates brushes
 * lazily, caches them in a SparseArray and applies any saved settings from brushState. onSaveState
 * writes each cached brush's opacity, color, size and blur under "draw_<index>_..." keys. On each
 * ACTION_DOWN on the canvas, the brush for that stroke is chosen and attached to the stroke
 * handler. The callback given to the shape and fill tools sets historyPending, which keeps canvas
 * events from the stroke handler until the gesture ends.
 */
package com.brivivia.video3d.maker.canvas.tool;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.MotionEvent;

import com.brivivia.video3d.maker.canvas.CanvasController;
import com.brivivia.video3d.maker.canvas.Workspace;
import com.brivivia.video3d.maker.canvas.history.BitmapHistoryEvent;
import com.brivivia.video3d.maker.canvas.history.HistoryEvent;
import com.brivivia.video3d.maker.canvas.brush.AbstractBrush;
import com.brivivia.video3d.maker.canvas.brush.CircleStroke;
import com.brivivia.video3d.maker.canvas.brush.DotBrush;
import com.brivivia.video3d.maker.canvas.brush.EraserBrush;
import com.brivivia.video3d.maker.canvas.brush.LineStroke;
import com.brivivia.video3d.maker.canvas.brush.PenBrush;
import com.brivivia.video3d.maker.canvas.brush.PencilStroke;
import com.brivivia.video3d.maker.canvas.touch.EmptyHandler;
import com.brivivia.video3d.maker.canvas.touch.ForwardHandler;
import com.brivivia.video3d.maker.canvas.touch.IdleHandler;
import com.brivivia.video3d.maker.canvas.touch.PathHandler;
import com.brivivia.video3d.maker.canvas.touch.TouchHandler;
import com.brivivia.video3d.maker.canvas.shape.EllipseRuler;
import com.brivivia.video3d.maker.canvas.shape.IdleTool;
import com.brivivia.video3d.maker.canvas.shape.LineShape;
import com.brivivia.video3d.maker.canvas.shape.RotatableRect;
import com.brivivia.video3d.maker.canvas.shape.TouchTool;
import com.brivivia.video3d.maker.canvas.touch.MotionInfo;

import java.util.HashSet;
import java.util.Set;

public class DrawTool extends Tool implements IntParameter {
	/**
	 * The handler that receives canvas input. It is replaced on every tool type change and
	 * attached to the brush chosen at the last ACTION_DOWN.
	 */
	private TouchHandler stroke;
	private IdleTool fillTool;
	private AbstractBrush brush;
	private AbstractBrush strokeBrush;
	private TouchTool pointerTool;
	
	/**
	 * Sends history events produced by the stroke handler into the tool's history via pushHistory.
	 */
	private TouchHandler.Listener strokeListener = new TouchHandler.Listener() {
		
		@Override
		public void onCommand(HistoryEvent event) {
			pushHistory(event);
		}
	};
	/**
	 * Passed to the shape tools and the fill tool. When run, it sets historyPending and calls
	 * requestCancelGestures, so the rest of the current gesture does not also paint a stroke.
	 */
	private com.brivivia.video3d.maker.canvas.shape.Tool.Callback historyListener = new com.brivivia.video3d.maker.canvas.shape.Tool.Callback() {
		
		@Override
		public void run() {
			historyPending = true;
			requestCancelGestures();
		}
	};
	/**
	 * Cleared on ACTION_UP or ACTION_CANCEL in onCanvasInputEvent. While set, canvas events skip
	 * the stroke handler, and overlay input in type 0 reports a change.
	 */
	boolean historyPending;
	private boolean overlayEnabled;
	private boolean inverted;
	
	private final Set<DrawToolListener> listeners = new HashSet<DrawToolListener>();
	
	/**
	 * -1 stands for nothing chosen yet, so the first call of each setter always passes its
	 * inequality check.
	 */
	private int toolType = -1;
	private int tool = -1;
	/**
	 * The brush attached to the stroke handler. It can differ from brushIndex when the eraser tip,
	 * the stylus button or inversion picked another brush.
	 */
	private int activeBrushIndex = -1;
	private int brushIndex = -1;
	private int stylusBrushIndex = -1;
	
	/**
	 * Keeps the last loaded state. Brushes created later still get their saved settings from it,
	 * and keys of brushes never created are written back on save.
	 */
	private final Bundle brushState = new Bundle();
	private final SparseArray<AbstractBrush> brushes = new SparseArray<AbstractBrush>();
	private final SparseArray<TouchTool> tools = new SparseArray<TouchTool>();
	
	/**
	 * Starts with tool type 0, tool 1 (a LineShape), brush 1 and stylus brush 0. setToolType runs
	 * first so that a stroke handler exists before any input arrives.
	 */
	public DrawTool(Context context, Workspace canvasHolder, ToolHost host) {
		super(context, canvasHolder, host, 9, "Draw");
		setToolType(0);
		setTool(1);
		setBrushIndex(1);
		setStylusBrushIndex(0);
	}
	
	public void addListener(DrawToolListener listener) {
		listeners.add(listener);
	}
	
	/**
	 * Type 1 also creates the fill tool once and keeps it across switches. Every change builds a
	 * fresh handler and attaches it to strokeBrush, the brush of the last canvas stroke.
	 */
	public void setToolType(int toolType) {
		if (this.toolType != toolType) {
			switch (toolType) {
				case 0:
					stroke = new ForwardHandler(canvasHolder);
					break;
				case 1:
					if (fillTool == null) {
						fillTool = new IdleTool(canvasHolder, historyListener);
					}
					stroke = new ForwardHandler(canvasHolder);
					break;
				case 2:
					stroke = new EmptyHandler(canvasHolder);
					break;
				case 3:
					stroke = new IdleHandler(canvasHolder);
					break;
				case 4:
					stroke = new PathHandler(canvasHolder);
					break;
			}
			stroke.setListener(strokeListener);
			stroke.onAttach(strokeBrush);
			this.toolType = toolType;
		}
	}
	
	/**
	 * Listeners are told only when a brush was found or created for the index. Strokes start using
	 * it at the next ACTION_DOWN, when setActiveBrush attaches it.
	 */
	public void setBrushIndex(int brushIndex) {
		if (this.brushIndex != brushIndex) {
			this.brush = getOrCreateBrush(brushIndex);
			if (this.brush != null) {
				this.brushIndex = brushIndex;
				for (DrawToolListener listener : listeners) {
					listener.onBrushIndexChanged(brushIndex);
				}
			}
		}
	}
	
	public void setStylusBrushIndex(int stylusBrushIndex) {
		if (this.stylusBrushIndex != stylusBrushIndex) {
			this.stylusBrushIndex = stylusBrushIndex;
		}
	}
	
	/**
	 * While inverted, listeners receive 0, the brush that strokes then use; when inversion ends,
	 * they receive the selected index again.
	 */
	public void setInverted(boolean inverted) {
		if (this.inverted != inverted) {
			this.inverted = inverted;
			for (DrawToolListener listener : listeners) {
				listener.onBrushIndexChanged(inverted ? 0 : brushIndex);
			}
		}
	}
	
	/**
	 * Shape tools are cached per number, so switching back keeps a tool's state. The whole canvas
	 * is redrawn to show the new overlay.
	 */
	public void setTool(int tool) {
		if (this.tool != tool) {
			pointerTool = tools.get(tool);
			if (pointerTool == null) {
				switch (tool) {
					case 1:
						pointerTool = new LineShape(context, canvasHolder, historyListener);
						break;
					case 2:
						pointerTool = new EllipseRuler(context, canvasHolder, historyListener);
						break;
					case 3:
						pointerTool = new RotatableRect(context, canvasHolder, historyListener);
						break;
				}
				this.tools.put(tool, pointerTool);
			}
			canvasHolder.invalidate(null);
			this.tool = tool;
		}
	}
	
	public int getBrushIndex() {
		return brushIndex;
	}
	
	public boolean isInverted() {
		return inverted;
	}
	
	public void setOverlayEnabled(boolean enabled) {
		if (overlayEnabled != enabled) {
			overlayEnabled = enabled;
			canvasHolder.invalidate(null);
		}
	}
	
	public boolean isOverlayEnabled() {
		return overlayEnabled;
	}
	
	public int getTool() {
		return tool;
	}
	
	/**
	 * Opacity, size and color always go to the selected brush, even while inverted; only blur
	 * follows inversion to brush 0.
	 */
	public void setOpacity(float value) {
		brush.setOpacity(value);
	}
	
	public void setBlur(float value) {
		// brush 0 is used while inverted and for the stylus eraser
		if (inverted) {
			getOrCreateBrush(0).setBlur(value);
		} else {
			brush.setBlur(value);
		}
	}
	
	public void setSize(float value) {
		brush.setWidth(value);
	}
	
	/**
	 * Brush 0 serves both the eraser tip and inversion, so this sets the width for both cases.
	 */
	public void setStylusSize(float value) {
		getOrCreateBrush(0).setWidth(value);
	}
	
	@Override
	public void setColor(int color) {
		brush.setColor(color);
	}
	
	public boolean isSmooth() {
		return brush.isBitmapBased();
	}
	
	public float getOpacity() {
		return brush.getOpacity();
	}
	
	public float getBlur() {
		return inverted ? getOrCreateBrush(0).getBlur() : brush.getBlur();
	}
	
	public float getSize() {
		return brush.getWidth();
	}
	
	public float getStylusSize() {
		return getOrCreateBrush(0).getWidth();
	}
	
	@Override
	public int getColor() {
		return brush.getColor();
	}
	
	/**
	 * Holds the workspace lock while it copies layer 2 as the undo image, clears that layer and
	 * pushes a history event built from the copy. If no copy can be made, nothing is cleared, so a
	 * clear never happens without undo. An interrupt while waiting ends the call quietly, and
	 * unlock runs in finally either way.
	 */
	public void clearAll() {
		final Workspace holder = canvasHolder;
		try {
			holder.lock();
			Bitmap undo = holder.getBitmap(2, null);
			if (undo != null) {
				holder.clear(2, null, true);
				BitmapHistoryEvent.BitmapEventBuilder builder = createHistoryBuilder();
				builder.setBitmap(undo);
				pushHistory(builder.build());
				undo.recycle();
			} else {
				Log.w("DrawTool", "clearAll() -> Failed to create undo history event!");
			}
		} catch (InterruptedException err) {
			// cancelled
		} finally {
			holder.unlock();
		}
	}
	
	/**
	 * Uses the same choice as a touch stroke without a stylus: brush 0 when inverted, otherwise
	 * the selected brush.
	 */
	public void drawStroke(Canvas canvas, Path path) {
		if (inverted) {
			getOrCreateBrush(0).draw(canvas, path);
		} else {
			brush.draw(canvas, path);
		}
	}
	
	/**
	 * Merges the incoming state into brushState, then applies it to the brushes already created.
	 * Brushes created later pick up their values in getOrCreateBrush.
	 */
	@Override
	protected void onLoadState(Bundle state) {
		brushState.putAll(state);
		
		AbstractBrush brush;
		for (int i = 0, count = brushes.size(); i < count; i++) {
			int brushIndex = brushes.keyAt(i);
			brush = brushes.get(brushIndex);
			loadBrushState(brushIndex, brush);
		}
	}
	
	/**
	 * Applies the values onSaveState wrote for this brush, if any.
	 */
	private void loadBrushState(int brushIndex, AbstractBrush brush) {
		String key = "draw_" + brushIndex;
		// The stroke size key marks that all four values are present, since onSaveState writes
		// them together. For example, brush 3 reads draw_3_opacity_level, draw_3_color,
		// draw_3_stroke_size and draw_3_blur_level.
		if (brushState.containsKey(key + "_stroke_size")) {
			brush.setOpacity(brushState.getFloat(key + "_opacity_level"));
			brush.setColor(brushState.getInt(key + "_color"));
			brush.setWidth(brushState.getFloat(key + "_stroke_size"));
			brush.setBlur(brushState.getFloat(key + "_blur_level"));
		}
	}

	@Override
	protected void onSaveState(Bundle state) {
		// brushState is copied first, so settings of brushes not created in this session survive.
		// Live brushes then overwrite their own keys with current values.
		state.putAll(brushState);
		
		AbstractBrush brush;
		for (int i = 0, count = brushes.size(); i < count; i++) {
			int activeBrushIndex = brushes.keyAt(i);
			brush = brushes.get(activeBrushIndex);
			state.putFloat("draw_" + activeBrushIndex + "_opacity_level", brush.getOpacity());
			state.putInt("draw_" + activeBrushIndex + "_color", brush.getColor());
			state.putFloat("draw_" + activeBrushIndex + "_stroke_size", brush.getWidth());
			state.putFloat("draw_" + activeBrushIndex + "_blur_level", brush.getBlur());
		}
	}
	
	@Override
	protected void onActivate() {
		if (overlayEnabled) {
			canvasHolder.invalidate(null);
		}
	}
	
	@Override
	protected void onDeactivate() {
		if (overlayEnabled) {
			canvasHolder.invalidate(null);
		}
	}
	
	/**
	 * Hands the new controller to the current shape tool, the stroke handler and every cached
	 * brush.
	 */
	@Override
	public void attachCanvas(CanvasController context) {
		pointerTool.onCanvasScaleChanged(context);
		stroke.onAttach(context);
		AbstractBrush brush;
		for (int i = 0, count = brushes.size(); i < count; i++) {
			brush = brushes.valueAt(i);
			brush.onCanvasScaleChanged(context);
		}
	}
	
	/**
	 * With type 0 and the overlay on, the shape tool gets the event, and a pending history forces
	 * the result to true. Type 1 feeds the fill tool but returns false, and other types ignore
	 * overlay input.
	 */
	@Override
	public boolean onInputEvent(MotionInfo info) {
		boolean changed = false;
		switch (toolType) {
			case 0:
				if (overlayEnabled) {
					changed = pointerTool.onTouch(info);
					if (historyPending) {
						changed = true;
					}
				}
				break;
			case 1:
				fillTool.onTouch(info);
				break;
		}
		return changed;
	}
	
	@SuppressLint("NewApi")
	@Override
	public boolean onCanvasInputEvent(MotionInfo info) {
		int action = info.getAction();
		// The brush is chosen only at ACTION_DOWN, so it stays fixed for the whole gesture.
		if (action == MotionEvent.ACTION_DOWN) {
			int brushIndex = this.brushIndex;
			// Below API 14, tool type and button state are not read, so only inversion can pick
			// the eraser. From API 14 the order is eraser tip, then secondary button for the
			// stylus brush, then inversion. An eraser tip uses brush 0 even with inversion off.
			if (Build.VERSION_CODES.ICE_CREAM_SANDWICH > Build.VERSION.SDK_INT) {
				if (inverted) brushIndex = 0;
			} else {
				if (MotionEvent.TOOL_TYPE_ERASER == info.event.getToolType(0)) {
					brushIndex = 0;
				} else if (MotionEvent.BUTTON_SECONDARY == info.event.getButtonState()) {
					brushIndex = stylusBrushIndex;
				} else if (inverted) {
					brushIndex = 0;
				}
			}
			setActiveBrush(brushIndex);
		}
		
		boolean changed = false;
		// After a shape or fill tool has run the history callback, the rest of that gesture is
		// kept from the stroke handler.
		if (!historyPending) {
			changed = stroke.handle(info);
		}
		
		if (MotionEvent.ACTION_UP == action || MotionEvent.ACTION_CANCEL == action) {
			historyPending = false;
		}
		
		return changed;
	}
	
	@Override
	public void draw(Canvas canvas, Rect bounds) {
		if (isActive() && overlayEnabled) {
			if (toolType == 0) {
				pointerTool.draw(canvas, bounds);
			}
		}
	}
	
	/**
	 * Reattaches the stroke handler only when the index differs from the one last used. It keeps
	 * the brush in strokeBrush so a handler made later by setToolType starts with it.
	 */
	private void setActiveBrush(int brushIndex) {
		if (this.activeBrushIndex != brushIndex) {
			AbstractBrush brush = getOrCreateBrush(brushIndex);
			if (brush != null) {
				stroke.onAttach(brush);
				this.activeBrushIndex = brushIndex;
				this.strokeBrush = brush;
			}
		}
	}
	
	/**
	 * Indices 0 to 5 give the eraser, dot, line, pen, pencil and circle brushes. Any other index
	 * logs an error and returns null without caching. A new brush receives its saved settings
	 * before it is cached, so it never starts with defaults when state exists.
	 */
	private AbstractBrush getOrCreateBrush(int brushIndex) {
		AbstractBrush brush = brushes.get(brushIndex);
		if (brush == null) {
			switch (brushIndex) {
				case 0:
					brush = new EraserBrush(context, canvasHolder);
					break;
				case 1:
					brush = new DotBrush(context, canvasHolder);
					break;
				case 2:
					brush = new LineStroke(context, canvasHolder);
					break;
				case 3:
					brush = new PenBrush(context, canvasHolder);
					break;
				case 4:
					brush = new PencilStroke(context, canvasHolder);
					break;
				case 5:
					brush = new CircleStroke(context, canvasHolder);
					break;
				default:
					Log.e("DrawTool", "getBrushType() -> Brush type " + brushIndex + " invalid!");
			}
			if (brush != null) {
				loadBrushState(brushIndex, brush);
				brushes.put(brushIndex, brush);
			}
		}
		return brush;
	}
	
	public static interface DrawToolListener {
		public void onBrushIndexChanged(int brushIndex);
	}
	
}
