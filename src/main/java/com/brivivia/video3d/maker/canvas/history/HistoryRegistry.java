package com.brivivia.video3d.maker.canvas.history;

import android.text.TextUtils;

import java.util.LinkedHashMap;

/**
 * The map gives lookup by id. The doubly linked list orders stacks from head (least recently used)
 * to tail (most recently used), and trimming starts at the head.
 */
public class HistoryRegistry {
	private final LinkedHashMap<String, HistoryNode> stacksById;
	private HistoryNode head;
	private HistoryNode tail;
	
	
	public HistoryRegistry() {
		stacksById = new LinkedHashMap<String, HistoryNode>();
	}
	
	
	/**
	 * Get total bytes used by all stacks in this list. You would normally trim
	 * after calling this method, depending on the values returned in the array.
	 * @param outSums Cannot be null. Array will be filled with {totalBytes, totalItems}.
	 */
	public void sumSizes(final int[] outSums) {
		// Sums are ints over every stack in the list.
		HistoryNode node = head;
		int totalSize = 0;
		int totalItems = 0;
		
		while (node != null) {
			totalSize += node.stack.getTotalSize();
			totalItems += node.stack.getCount();
			node = node.next;
		}
		
		outSums[0] = totalSize;
		outSums[1] = totalItems;
	}
	
	
	/**
	 * Returns null for an unknown id. When the id is present the list is non-empty, so tail is
	 * set. The node is compared by id before moving it to the tail.
	 */
	public HistoryStack getStack(final String historyId, final boolean moveToEnd) {
		HistoryStack outStack = null;
		
		LinkedHashMap<String, HistoryNode> map = stacksById;
		if (map.containsKey(historyId)) {
			final HistoryNode node = map.get(historyId);
			
			if (moveToEnd && !TextUtils.equals(node.historyId, tail.historyId)) {
				unlink(node);
				
				// move to the end
				node.next = null;
				node.prev = tail;
				tail.next = node;
				tail = node;
			}
			
			outStack = node.stack;
		}
		
		return outStack;
	}
	
	
	/**
	 * An existing id moves to the tail, and a different stack object replaces the old one after
	 * the old one is cleared. A new id is appended at the tail.
	 */
	public void putStack(final String historyId, final HistoryStack stack) {
		if (null == stack) {
			throw new NullPointerException("Can not pass a null HistoryStack!");
		}
		
		final LinkedHashMap<String, HistoryNode> map = stacksById;

		// update an existing entry
		if (map.containsKey(historyId)) {
			HistoryNode node = map.get(historyId);

			// move to end of stacks if not already there
			if (!TextUtils.equals(node.historyId, tail.historyId)) {
				unlink(node);

				// move to the end
				node.next = null;
				node.prev = tail;
				tail.next = node;
				tail = node;
			}

			// replace the stack if is not the same object
			if (node.stack != stack) {
				node.stack.clear();
				node.stack = stack;
			}
		}

		// create a new node
		else {
			HistoryNode node = new HistoryNode();
			node.historyId = historyId;
			node.stack = stack;
			
			if (tail == null) {
				head = tail = node;
			}
			else {
				node.next = null;
				node.prev = tail;
				tail.next = node;
				tail = node;
			}
			
			map.put(historyId, node);
		}
	}
	
	
	public String oldestId() {
		return head != null ? head.historyId : null;
	}
	
	
	/**
	 * Remove the stack from the registry. If the stack is not found this method
	 * will return null. 
	 * @param historyId
	 * @return Return the previous stack.
	 */
	public HistoryStack removeStack(final String historyId) {
		// The removed stack is not cleared here; the caller must clear it.
		HistoryStack outStack = null;
		
		final LinkedHashMap<String, HistoryNode> map = stacksById;
		final HistoryNode node = map.remove(historyId);
		if (node != null) {
			unlink(node);
			outStack = node.stack;
		}
		
		return outStack;
	}
	
	
	/**
	 * The node's own prev and next are left as they were; callers that re-append set them again.
	 */
	private void unlink(HistoryNode node) {
		final HistoryNode next = node.next;
		final HistoryNode prev = node.prev;
		
		if (prev != null) {
			prev.next = next;
		}
		else {
			head = next;
		}
		
		if (next != null) {
			next.prev = prev;
		}
		else {
			tail = prev;
		}
	}
	
	
	private class HistoryNode {
		String historyId;
		HistoryNode prev;
		HistoryNode next;
		HistoryStack stack;
		
		@Override
		public String toString() {
			return "historyId=" + historyId + " prev=" + (prev != null)
					+ " next=" + (next != null);
		}
	}
}
