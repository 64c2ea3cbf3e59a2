/*
 * Color getter and setter for a tool; DrawTool implements them on its selected brush.
 */
package com.brivivia.video3d.maker.canvas.tool;

public interface IntParameter {
	
	public void setColor(int color);
	
	public int getColor();
}
