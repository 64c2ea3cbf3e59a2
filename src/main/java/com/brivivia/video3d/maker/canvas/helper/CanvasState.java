package com.brivivia.video3d.maker.canvas.helper;

import com.vblast.fclib.io.ImageInfo;
import com.vblast.fclib.layers.Layer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * What the canvas shows: the frame, its active layer and the composites under it (background, onion
 * frames before, visible layers below) and over it (onion frames after, visible layers above), with
 * a dirty flag for each of the three parts.
 */
class CanvasState {
    private long frameId;
    private int frameNumber;
    private int activeLayerId;
    private int activeLayerNumber = -1;
    private boolean activeLayerVisible;

    private List<Layer> visibleLayers = new ArrayList<Layer>();
    private List<Layer> bottomLayers = new ArrayList<Layer>();
    private List<Layer> topLayers = new ArrayList<Layer>();

    private boolean onionVisible;
    /** Onion frames before the current one, farthest first. */
    private long[] framesBefore;
    /** Onion frame alphas, nearest first. */
    private float[] alphasBefore;
    /** Onion frames after the current one, nearest first. */
    private long[] framesAfter;
    private float[] alphasAfter;

    private boolean bottomDirty = true;
    private boolean topDirty = true;
    private boolean frameDirty = true;

    void setFrame(long frameId, int frameNumber) {
        if (this.frameId != frameId) {
            invalidate();
        }
        this.frameId = frameId;
        this.frameNumber = frameNumber;
    }

    void setActiveLayer(int layerId, int position, boolean visible) {
        if (activeLayerId != layerId || activeLayerNumber != position || activeLayerVisible != visible) {
            invalidate();
        }
        activeLayerId = layerId;
        activeLayerNumber = position;
        activeLayerVisible = visible;
    }

    void setVisibleLayers(List<Layer> visible, List<Layer> below, List<Layer> above) {
        visibleLayers = new ArrayList<Layer>(visible);
        bottomLayers = new ArrayList<Layer>(below);
        topLayers = new ArrayList<Layer>(above);
        bottomDirty = true;
        topDirty = true;
    }

    /**
     * @return true when the onion frames changed
     */
    boolean setLayers(long[] beforeFrameIds, float[] beforeAlphas, long[] afterFrameIds, float[] afterAlphas) {
        boolean beforeChanged = !Arrays.equals(framesBefore, beforeFrameIds) || !Arrays.equals(alphasBefore, beforeAlphas);
        boolean afterChanged = !Arrays.equals(framesAfter, afterFrameIds) || !Arrays.equals(alphasAfter, afterAlphas);
        framesBefore = beforeFrameIds;
        alphasBefore = beforeAlphas;
        framesAfter = afterFrameIds;
        alphasAfter = afterAlphas;
        bottomDirty |= beforeChanged;
        topDirty |= afterChanged;
        return beforeChanged || afterChanged;
    }

    /**
     * Shows or hides the onion frames.
     *
     * @return true when this changed what is shown
     */
    boolean setLayersVisible(boolean onion) {
        if (onion == onionVisible) {
            return false;
        }
        onionVisible = onion;
        bottomDirty = true;
        topDirty = true;
        return true;
    }

    void invalidate() {
        bottomDirty = true;
        topDirty = true;
        frameDirty = true;
    }

    boolean isValid() {
        return 0 < frameId && 0 <= activeLayerNumber;
    }

    boolean checkBottomDirty(boolean reset) {
        boolean dirty = bottomDirty;
        if (reset) bottomDirty = false;
        return dirty;
    }

    boolean checkTopDirty(boolean reset) {
        boolean dirty = topDirty;
        if (reset) topDirty = false;
        return dirty;
    }

    boolean checkFrameDirty(boolean reset) {
        boolean dirty = frameDirty;
        if (reset) frameDirty = false;
        return dirty;
    }

    /**
     * The background, the onion frames before and the visible layers below the active one, bottom
     * first.
     */
    ImageInfo[] getBottomInfos() {
        List<ImageInfo> infos = new ArrayList<ImageInfo>();
        infos.add(new ImageInfo(0, -1, 1.0f));
        if (onionVisible && null != framesBefore) {
            for (int i = 0; i < framesBefore.length; ++i) {
                addFrame(infos, framesBefore[i], alphaAt(alphasBefore, framesBefore.length - 1 - i));
            }
        }
        addLayers(infos, frameId, bottomLayers, 1.0f);
        return infos.toArray(new ImageInfo[infos.size()]);
    }

    /**
     * The onion frames after and the visible layers above the active one, bottom first; null when
     * there is nothing over the active layer.
     */
    ImageInfo[] getTopInfos() {
        List<ImageInfo> infos = new ArrayList<ImageInfo>();
        if (onionVisible && null != framesAfter) {
            for (int i = framesAfter.length - 1; 0 <= i; --i) {
                addFrame(infos, framesAfter[i], alphaAt(alphasAfter, i));
            }
        }
        addLayers(infos, frameId, topLayers, 1.0f);
        return infos.isEmpty() ? null : infos.toArray(new ImageInfo[infos.size()]);
    }

    private void addFrame(List<ImageInfo> infos, long onionFrameId, float alpha) {
        if (0 < alpha) {
            addLayers(infos, onionFrameId, visibleLayers, alpha);
        }
    }

    private static void addLayers(List<ImageInfo> infos, long id, List<Layer> layers, float alpha) {
        for (Layer layer : layers) {
            infos.add(new ImageInfo(id, layer.id, layer.opacity * alpha));
        }
    }

    /**
     * Alpha of the onion frame this many places from the current one (0 = nearest); frames past
     * the end of the list take its last alpha.
     */
    private static float alphaAt(float[] alphas, int index) {
        if (null == alphas || 0 == alphas.length) {
            return 0f;
        }
        return alphas[Math.min(index, alphas.length - 1)];
    }

    long getFrameId() {
        return frameId;
    }

    int getFrameNumber() {
        return frameNumber;
    }

    int getActiveLayerId() {
        return activeLayerId;
    }

    boolean isActiveLayerVisible() {
        return activeLayerVisible;
    }

    /**
     * Key of the undo history of the active layer of this frame.
     */
    String getHistoryId() {
        return frameId + "_" + activeLayerId;
    }
}
