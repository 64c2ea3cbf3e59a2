/*
 * Holds a named list of color ints plus a type flag; the loader marks built-in presets with 1.
 */
package com.brivivia.video3d.maker.canvas.presets;

import java.util.ArrayList;
import java.util.List;

public class Preset {
	public final List<Integer> colors = new ArrayList<Integer>();
	
	public String name;
	public int type;
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		return copy();
	}
	
	public Preset() { 
		// default constructor
	}
	
	public Preset(String name) {
		type = 0;
		this.name = name;
	}
	
	/**
	 * The copy always gets type 0, whatever the source type, and "(Copy)" appended to its name, so
	 * "Neon" becomes "Neon(Copy)". The color values are added to the copy's own list.
	 */
	public Preset copy() {
		Preset copy = new Preset();
		copy.type = 0;
		copy.name = name + "(Copy)";
		copy.colors.addAll(colors);
		return copy;
	}
}
