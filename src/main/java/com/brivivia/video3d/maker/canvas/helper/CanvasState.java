package com.brivivia.video3d.maker.canvas.helper;

import com.vblast.fclib.io.ImageInfo;
import com.vblast.fclib.layers.Layer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * What the canvas shows: the frame, its active layer, the visible layers below and above it and
 * the onion-skin frames, with a dirty flag for each of the bottom composite (layer 0), the top
 * composite (layer 1) and the frame layer (layer 2).
 */
public class CanvasState {

    private long frameId;
    private int frameNumber;
    private int activeLayerId;
    private boolean activeLayerVisible;
    private List<Layer> visibleLayers = Collections.emptyList();
    private List<Layer> bottomLayers = Collections.emptyList();
    private List<Layer> topLayers = Collections.emptyList();
    private long[] beforeFrameIds;
    private float[] beforeAlpha;
    private long[] afterFrameIds;
    private float[] afterAlpha;
    private boolean onionVisible;
    private boolean bottomDirty = true, topDirty = true, frameDirty = true;

    public void setFrame(long frameId, int frameNumber) {
        if (this.frameId != frameId) {
            invalidate();
        }
        this.frameId = frameId;
        this.frameNumber = frameNumber;
    }

    public void setActiveLayer(int layerId, int position, boolean visible) {
        if (activeLayerId != layerId || activeLayerVisible != visible) {
            invalidate();
        }
        activeLayerId = layerId;
        activeLayerVisible = visible;
    }

    public void setVisibleLayers(List<Layer> visible, List<Layer> below, List<Layer> above) {
        visibleLayers = visible;
        bottomLayers = below;
        topLayers = above;
        bottomDirty = topDirty = true;
    }

    /** The onion frames before and after the current one; true when the composites change. */
    public boolean setOnionFrames(long[] beforeIds, float[] beforeAlpha, long[] afterIds, float[] afterAlpha) {
        boolean changed = !Arrays.equals(beforeFrameIds, beforeIds) || !Arrays.equals(this.beforeAlpha, beforeAlpha)
                || !Arrays.equals(afterFrameIds, afterIds) || !Arrays.equals(this.afterAlpha, afterAlpha);
        beforeFrameIds = beforeIds;
        this.beforeAlpha = beforeAlpha;
        afterFrameIds = afterIds;
        this.afterAlpha = afterAlpha;
        if (changed && onionVisible) {
            bottomDirty = topDirty = true;
            return true;
        }
        return false;
    }

    /** Turns the onion skin on or off; true when that changed. */
    public boolean setOnionVisible(boolean onion) {
        if (onionVisible == onion) {
            return false;
        }
        onionVisible = onion;
        bottomDirty = topDirty = true;
        return true;
    }

    public void invalidate() {
        bottomDirty = topDirty = frameDirty = true;
    }

    public boolean isValid() {
        return 0 < frameId;
    }

    public boolean checkBottomDirty(boolean reset) {
        boolean dirty = bottomDirty;
        bottomDirty &= !reset;
        return dirty;
    }

    public boolean checkTopDirty(boolean reset) {
        boolean dirty = topDirty;
        topDirty &= !reset;
        return dirty;
    }

    public boolean checkFrameDirty(boolean reset) {
        boolean dirty = frameDirty;
        frameDirty &= !reset;
        return dirty;
    }

    /** The background, the onion frames before this one and the layers below the active one. */
    public ImageInfo[] getBottomInfos() {
        List<ImageInfo> infos = new ArrayList<ImageInfo>();
        infos.add(new ImageInfo(0, -1, 1.0f));
        if (onionVisible) {
            addFrames(infos, beforeFrameIds, beforeAlpha);
        }
        for (Layer layer : bottomLayers) {
            infos.add(new ImageInfo(frameId, layer.id, layer.opacity));
        }
        return infos.toArray(new ImageInfo[infos.size()]);
    }

    /** The layers above the active one and the onion frames after this one; null when none. */
    public ImageInfo[] getTopInfos() {
        List<ImageInfo> infos = new ArrayList<ImageInfo>();
        for (Layer layer : topLayers) {
            infos.add(new ImageInfo(frameId, layer.id, layer.opacity));
        }
        if (onionVisible) {
            addFrames(infos, afterFrameIds, afterAlpha);
        }
        return infos.isEmpty() ? null : infos.toArray(new ImageInfo[infos.size()]);
    }

    public long getFrameId() {
        return frameId;
    }

    public int getFrameNumber() {
        return frameNumber;
    }

    public int getActiveLayerId() {
        return activeLayerId;
    }

    public boolean isActiveLayerVisible() {
        return activeLayerVisible;
    }

    /** One history per frame and layer. */
    public String getHistoryId() {
        return frameId + "_" + activeLayerId;
    }

    /** Every visible layer of each onion frame, at the frame's opacity. */
    private void addFrames(List<ImageInfo> infos, long[] frameIds, float[] alpha) {
        if (frameIds == null) {
            return;
        }
        for (int i = 0; i < frameIds.length; i++) {
            for (Layer layer : visibleLayers) {
                infos.add(new ImageInfo(frameIds[i], layer.id, layer.opacity * alpha[i]));
            }
        }
    }
}
