package com.daltevex.crossplatform.javafx.layer;

import com.daltevex.igraphics.IDrawing;

import javafx.scene.image.PixelWriter;
import javafx.scene.paint.Color;

/**
 * Colours each pixel with the average colour of the marks that cover it, so overlapping marks
 * mix instead of the last one winning. When transparent, uncovered pixels stay clear, otherwise
 * they are white.
 */
public class AveragingJavaFXLayer extends AccumulatingJavaFXLayer {
    private final boolean transparent;

    public AveragingJavaFXLayer(IDrawing drawing, boolean transparent) {
        super(drawing);
        this.transparent = transparent;
    }

    @Override
    void paint(PixelAccumulator accumulator, PixelWriter writer) {
        int width = accumulator.width;
        double[] sums = accumulator.sums;
        for (int i = 0; i < accumulator.counts.length; i++) {
            int count = accumulator.counts[i];
            if (count > 0) {
                // Each channel is averaged over the marks that cover the pixel. For example, red
                // (1,0,0,1) and blue (0,0,1,1) give (0.5,0,0.5,1).
                writer.setColor(i % width, i / width, new Color(sums[4 * i] / count, sums[4 * i + 1] / count,
                        sums[4 * i + 2] / count, sums[4 * i + 3] / count));
            } else if (!transparent) {
                writer.setColor(i % width, i / width, Color.WHITE);
            }
        }
    }
}
