package com.brivivia.video3d.maker.canvas.history;

import java.util.Stack;

/**
 * Holds undo and redo events. getCount covers both stacks, and totalSize stays the sum of
 * getByteSize() over both because every add and removal adjusts it by that value.
 */
public class HistoryStack {
	private final Stack<HistoryEvent> undoStack;
	private final Stack<HistoryEvent> redoStack;
	private int totalSize;
	
	
	public HistoryStack() {
		totalSize = 0;
		undoStack = new Stack<HistoryEvent>();
		redoStack = new Stack<HistoryEvent>();
	}
	
	
	public int getTotalSize() {
		return totalSize;
	}
	
	
	public int getCount() {
		return undoStack.size() + redoStack.size();
	}
	
	
	public boolean canUndo() {
		return !undoStack.isEmpty();
	}
	
	
	public boolean canRedo() {
		return !redoStack.isEmpty();
	}
	
	
	/**
	 * Moves the top undo event to the redo stack and returns it, or returns null when there is
	 * nothing to undo.
	 */
	public HistoryEvent undo() {
		final Stack<HistoryEvent> undoStack = this.undoStack;
		final Stack<HistoryEvent> redoStack = this.redoStack;
		
		HistoryEvent item = null;
		
		if (!undoStack.isEmpty()) {
			item = undoStack.pop();
			redoStack.push(item);
		}
		
		return item;
	}
	
	
	public HistoryEvent redo() {
		final Stack<HistoryEvent> undoStack = this.undoStack;
		final Stack<HistoryEvent> redoStack = this.redoStack;
		
		HistoryEvent item = null; 		
		if (!redoStack.isEmpty()) {
			item = redoStack.pop();
			undoStack.push(item);
		}
		return item;
	}
	
	
	/**
	 * A new event ends the redo branch. Those events are disposed and subtracted before this event
	 * is added.
	 */
	public void push(final HistoryEvent item) {
		final Stack<HistoryEvent> redoStack = this.redoStack;
		while (!redoStack.isEmpty()) {
			// remove redo item
			final HistoryEvent redoItem = redoStack.pop();
			
			// update size
			totalSize -= redoItem.getByteSize();
			
			// free up any associated resources
			redoItem.dispose();
		}
		
		totalSize += item.getByteSize();
		undoStack.push(item);
	}
	
	
	/**
	 * Delete the oldest item on the list.
	 * @return Return false if there was no item to delete.
	 */
	public boolean removeOldest() {
		// Index 0 is the bottom of the stack, which is the oldest event. Undo events are removed
		// before any redo event.
		final Stack<HistoryEvent> undoStack = this.undoStack;
		final Stack<HistoryEvent> redoStack = this.redoStack;
		HistoryEvent item = null;
		
		if (!undoStack.isEmpty()) {
			item = undoStack.remove(0);
			totalSize -= item.getByteSize();
			item.dispose();
		}
		else if (!redoStack.isEmpty()) {
			item = redoStack.remove(0);
			totalSize -= item.getByteSize();
			item.dispose();
		}
		
		return item != null;
	}
	
	
	/**
	 * Destroy all elements of this history stack.
	 */
	public void clear() {
		// Disposes every event in both stacks and resets the size to zero.
		final Stack<HistoryEvent> undoStack = this.undoStack;
		final Stack<HistoryEvent> redoStack = this.redoStack;
		if (!undoStack.isEmpty()) {
			while (!undoStack.isEmpty()) {
				undoStack.remove(0).dispose();
			}
		}
		if (!redoStack.isEmpty()) {
			while (!redoStack.isEmpty()) {
				redoStack.remove(0).dispose();
			}
		}
		
		totalSize = 0;
	}
}
