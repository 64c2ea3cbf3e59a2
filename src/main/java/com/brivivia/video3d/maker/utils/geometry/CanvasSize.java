/*
 * Mutable pair of integer width and height with public fields.
 */
package com.brivivia.video3d.maker.utils.geometry;

public class CanvasSize {

    public int width;
    public int height;

    public CanvasSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
