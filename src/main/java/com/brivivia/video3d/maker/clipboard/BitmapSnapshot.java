/*
 * Holds a clipboard bitmap together with an optional matrix, optional bounds and a foreground
 * flag. The builder is itself the shared state: build retains the bitmap and wraps the builder in
 * a snapshot, and duplicates share the same builder. When the last handle is released, the bitmap
 * reference is dropped.
 */
package com.brivivia.video3d.maker.clipboard;

import android.graphics.Matrix;
import android.graphics.RectF;

import com.brivivia.video3d.maker.canvas.helper.BitmapHelper;

import java.io.IOException;

public class BitmapSnapshot extends Snapshot<BitmapSnapshot.BitmapSnapshotBuilder> {
	
	private static final String TAG = BitmapSnapshot.class.getSimpleName();

	private BitmapSnapshot(BitmapSnapshotBuilder shared) {
		super(shared);
	}

	@Override
	public int getType() {
		return 10;
	}

	@Override
	protected Snapshot duplicate() {
		return new BitmapSnapshot(shared);
	}

	@Override
	public void onLastRelease() {
		shared.bitmap.release();
		shared.bitmap = null;
	}
	
	/**
	 * Returns a fresh copy each call, so callers cannot alter the shared matrix; null when none
	 * was given.
	 */
	public Matrix getMatrix() {
		return (shared.matrix != null ? new Matrix(shared.matrix) : null);
	}
	
	public RectF getBounds() {
		return (shared.bounds != null ? new RectF(shared.bounds) : null);
	}
	
	public boolean isForeground() {
		return shared.foreground;
	}

	/**
	 * Each call retains the bitmap, so the caller must release the result; paste does so after
	 * inserting it.
	 */
	public BitmapHelper getBitmap() {
		return shared.bitmap.retain();
	}
	
	public static final class BitmapSnapshotBuilder extends SharedState {
		
		private BitmapHelper bitmap;
		private Matrix matrix;
		private RectF bounds;
		private boolean foreground;
		
		/**
		 * A null bitmap throws IllegalArgumentException before any field is set. The matrix and
		 * bounds are stored as given, while the bitmap gets its own retained reference.
		 */
		public BitmapSnapshot build(BitmapHelper bitmap, Matrix matrix, RectF bounds, boolean foreground) throws IOException, IllegalArgumentException {
			if (null == bitmap) {
				throw new IllegalArgumentException("Bitmap is null!");
			}
			this.bitmap = bitmap.retain();
			this.matrix = matrix;
			this.bounds = bounds;
			this.foreground = foreground;
			return new BitmapSnapshot(this);
		}
	}
}
