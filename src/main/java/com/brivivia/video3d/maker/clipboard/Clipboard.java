/*
 * Keeps a single process-wide clipboard holding at most one Snapshot. Static methods forward to
 * the instance created by init. Before init they log an error and return null or report the
 * clipboard as empty. Creating the instance starts a background thread that empties the clipboard
 * directory. setSnapshot releases the previous snapshot and notifies listeners, and getSnapshot
 * hands out a separate copy that the caller must release.
 */
package com.brivivia.video3d.maker.clipboard;

import android.content.Context;
import android.util.Log;

import com.brivivia.video3d.maker.projects.FileStorage;
import com.brivivia.video3d.maker.util.FileUtils;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class Clipboard {
	
	private static final String TAG = Clipboard.class.getSimpleName();
	private static Clipboard instance;
	/**
	 * A set, so adding the same listener twice registers it once.
	 */
	private final Set<ChangeListener> listeners = new HashSet<>();
	private Snapshot snapshot;
	
	public static interface ChangeListener {
		
		public void onChanged();
	}

	/**
	 * Synchronized so that concurrent first calls create only one instance; later calls just log.
	 */
	public static synchronized void init(Context context) {
		if (null == instance) {
			instance = new Clipboard(context);
		} else {
			Log.e(TAG, "Already initialized!");
		}
	}
	
	public static void addListener(ChangeListener listener) {
		if (instance != null) {
			instance.addListenerInternal(listener);
		} else {
			Log.e(TAG, "Must call Clipboard.init() before usage!");
		}
	}
	
	public static void removeListener(ChangeListener listener) {
		if (instance != null) {
			instance.removeListenerInternal(listener);
		} else {
			Log.e(TAG, "Must call Clipboard.init() before usage!");
		}
	}

	/**
	 * The clipboard takes ownership of the passed snapshot; passing null empties it and still
	 * notifies listeners.
	 */
	public static void setSnapshot(Snapshot snapshot) {
		if (instance != null) {
			instance.setSnapshotInternal(snapshot);
		} else {
			Log.e(TAG, "Must call Clipboard.init() before usage!");
		}
	}

	/**
	 * Returns a new handle sharing the stored state, or null when the clipboard is empty.
	 */
	public static Snapshot getSnapshot() {
		if (instance != null) {
			return instance.copy();
		} else {
			Log.e(TAG, "Must call Clipboard.init() before usage!");
			return null;
		}
	}
	
	public static boolean isEmpty() {
		if (instance != null) {
			return instance.isEmptyInstance();
		} else {
			Log.e(TAG, "Must call Clipboard.init() before usage!");
			return true;
		}
	}
	
	private Clipboard(Context context) {
		final File dir = FileStorage.getClipboardDir(context);
		if (dir != null) {
			// The cleanup thread is not joined, so it runs while the clipboard is already in use.
			final Thread clean = new Thread(new Runnable() {
				
				@Override
				public void run() {
					FileUtils.cleanDirectory(dir, false);
				}
			});
			clean.start();
		} else {
			Log.e(TAG, "External storage not accessible!");
		}
	}

	private void setSnapshotInternal(Snapshot snapshot) {
		if (this.snapshot != null) {
			this.snapshot.release();
			this.snapshot = null;
		}

		this.snapshot = snapshot;
		// Listeners are called on the caller's thread, in HashSet iteration order.
		for (ChangeListener listener : listeners) {
			listener.onChanged();
		}
	}
	
	public Snapshot copy() {
		return snapshot == null ? null : snapshot.copy();
	}
	
	public boolean isEmptyInstance() {
		return (null == snapshot);
	}
	
	private void addListenerInternal(ChangeListener listener) {
		listeners.add(listener);
	}
	
	private void removeListenerInternal(ChangeListener listener) {
		listeners.remove(listener);
	}
}
