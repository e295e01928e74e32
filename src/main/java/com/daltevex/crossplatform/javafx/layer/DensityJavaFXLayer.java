package com.daltevex.crossplatform.javafx.layer;

import com.daltevex.crossplatform.CPCanvas;
import com.daltevex.igraphics.IDrawing;
import com.daltevex.igraphics.pressure.LinearPressure;

import javafx.scene.image.PixelWriter;

/**
 * Colours each pixel by how many marks of the drawing cover it: the count becomes a pressure
 * between minCount and maxCount (0 means the highest count found), which the palette colours.
 * When transparent, uncovered pixels stay clear.
 */
public class DensityJavaFXLayer extends AccumulatingJavaFXLayer {
    private final int minCount;
    private final int maxCount;
    private final boolean transparent;
    private final LinearPressure pressure;
    private final CPCanvas.PaletteProvider paletteProvider;

    public DensityJavaFXLayer(IDrawing drawing, int minCount, int maxCount, boolean transparent,
            LinearPressure pressure, CPCanvas.PaletteProvider paletteProvider) {
        super(drawing);
        this.minCount = minCount;
        this.maxCount = maxCount;
        this.transparent = transparent;
        this.pressure = pressure;
        this.paletteProvider = paletteProvider;
    }

    @Override
    void paint(PixelAccumulator accumulator, PixelWriter writer) {
        int width = accumulator.width;
        int max = maxCount;
        // A maxCount of 0 scales to the densest pixel. With minCount 0 and a densest count of 8, a
        // pixel covered 4 times gets pressure 0.5.
        if (max == 0) {
            for (int count : accumulator.counts) {
                max = Math.max(max, count);
            }
        }
        for (int i = 0; i < accumulator.counts.length; i++) {
            int count = accumulator.counts[i];
            // When not transparent, uncovered pixels get the palette colour for count 0 instead of
            // staying clear.
            if (count > 0 || !transparent) {
                writer.setArgb(i % width, i / width, paletteProvider.getARGB(pressure.pressure(count, minCount, max)));
            }
        }
    }
}
