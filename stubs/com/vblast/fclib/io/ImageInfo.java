// Stands in for the outside library com.vblast.fclib (not available): a small working replacement.
package com.vblast.fclib.io;

/**
 * One image to composite: a frame layer, or the project background when layerId is -1.
 */
public class ImageInfo {

    public long frameId;
    public int layerId;
    public float opacity;

    public ImageInfo(long frameId, int layerId, float opacity) {
        this.frameId = frameId;
        this.layerId = layerId;
        this.opacity = opacity;
    }
}
