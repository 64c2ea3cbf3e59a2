/*
 * Captures a text tool's text, matrix, bounds and style at build time into a shared builder that
 * all copies share. applyTo pushes the captured style back into a tool, while the text and
 * placement are read through getters. Nothing needs freeing on the last release.
 */
package com.brivivia.video3d.maker.clipboard;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.text.Layout;

import com.brivivia.video3d.maker.canvas.tool.TextTool;

public class TextSnapshot extends Snapshot<TextSnapshot.TextSnapshotBuilder> {

	protected TextSnapshot(TextSnapshotBuilder shared) {
		super(shared);
	}

	@Override
	public int getType() {
		return 14;
	}
	
	@Override
	protected Snapshot duplicate() {
		return new TextSnapshot(shared);
	}

	@Override
	protected void onLastRelease() {
		// Nothing to release
	}
	
	/**
	 * Copies style only; paste passes the text, matrix and bounds to startEditing separately after
	 * this call.
	 */
	public void applyTo(TextTool tool) {
		tool.setAlignment(shared.alignment);
		tool.setFont(shared.font);
		tool.setSize(shared.size);
		tool.setColor(shared.color);
		tool.setAlpha(shared.alpha);
	}
	
	public String getText() {
		return shared.text;
	}
	
	/**
	 * Returns a copy of the matrix, or null when the tool reported none.
	 */
	public Matrix getMatrix() {
		return (shared.matrix != null ? new Matrix(shared.matrix) : null);
	}
	
	public RectF getBounds() {
		return (shared.bounds != null ? new RectF(shared.bounds) : null);
	}

	public static class TextSnapshotBuilder extends SharedState {
		
		private String text;
		private Matrix matrix;
		private RectF bounds;
		private TextTool.FontFamily font;
		private Layout.Alignment alignment;
		private int size;
		private int color;
		private int alpha;
		
		/**
		 * Reads every field from the tool at this moment; matrix and bounds are stored as the tool
		 * returns them, and the getters hand out copies.
		 */
		public TextSnapshot build(TextTool tool) {
			text = tool.getText();
			matrix = tool.getMatrix();
			bounds = tool.getBounds();
			alignment = tool.getAlignment();
			font = tool.getFont();
			size = tool.getSize();
			color = tool.getColor();
			alpha = tool.getAlpha();
			
			return new TextSnapshot(this);
		}
	}
}
