/*
 * Builds an immutable width and height pair from a SizePreset. HD_720 is the only preset, so the
 * default preset and every fromPreset result give 1280 by 720.
 */
package com.brivivia.video3d.maker.canvas;

/**
 * Canvas size of a new project, made from a size preset.
 */
public class CanvasSettings {
    public final int width;
    public final int height;

    public enum SizePreset {
        HD_720(1280, 720);

        final int width;
        final int height;

        SizePreset(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    /**
     * Private, so fromPreset is the only way to create an instance.
     */
    private CanvasSettings(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public static SizePreset getDefaultPreset() {
        return SizePreset.HD_720;
    }

    public static CanvasSettings fromPreset(SizePreset preset) {
        return new CanvasSettings(preset.width, preset.height);
    }
}
