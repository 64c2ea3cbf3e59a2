/*
 * Reference-counted handle over shared state: each Snapshot adds one to the shared refCount,
 * copy() creates another handle, and release() removes each handle's count once. Example: build
 * gives count 1, copy gives 2, releasing both brings it to 0 and calls onLastRelease exactly then.
 */
package com.brivivia.video3d.maker.clipboard;

public abstract class Snapshot<B extends Snapshot.SharedState> {

	private static long lastId = -1;
	protected B shared;
	private boolean released = false;

	public static abstract class SharedState {
		/**
		 * One lock per shared state, so all handles over it serialize copy and release.
		 */
		protected final Object lock;
		protected int refCount;
		
		protected SharedState() {
			lock = new Object();
			refCount = 0;
		}
	}

	protected Snapshot(B shared) {
		shared.refCount++;
		this.shared = shared;
	}

	public abstract int getType();

	/**
	 * Copying a handle that was already released throws IllegalAccessError rather than returning a
	 * dead snapshot.
	 */
	public final Snapshot copy() {
		synchronized (shared.lock) {
			if (!released) {
				return duplicate();
			} else {
				throw new IllegalAccessError("This object has been released already!");
			}
		}
	}

	/**
	 * Repeated calls on the same handle have no further effect, so the count cannot drop twice for
	 * one handle.
	 */
	public final void release() {
		synchronized (shared.lock) {
			if (!released) {
				released = true;
				shared.refCount--;
				if (shared.refCount <= 0) {
					onLastRelease();
				}
			}
		}
	}

	protected abstract Snapshot duplicate();

	protected abstract void onLastRelease();
}
