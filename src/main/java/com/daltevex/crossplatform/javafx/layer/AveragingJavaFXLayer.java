package com.daltevex.crossplatform.javafx.layer;

import com.daltevex.igraphics.IDrawing;

import javafx.scene.canvas.GraphicsContext;
import javafx.scene.image.PixelWriter;
import javafx.scene.image.WritableImage;
import javafx.scene.paint.Color;

/**
 * Colours each pixel with the average colour of the marks that cover it, so overlapping marks
 * mix instead of the last one winning. When transparent, uncovered pixels stay clear, otherwise
 * they are white.
 */
public class AveragingJavaFXLayer extends JavaFXLayer {
    private final boolean transparent;
    private volatile WritableImage image;

    public AveragingJavaFXLayer(IDrawing drawing, boolean transparent) {
        super(drawing);
        this.transparent = transparent;
    }

    @Override
    public void prepare(int width, int height) {
        if (width == 0 || height == 0) {
            image = null;
            return;
        }
        PixelAccumulator accumulator = new PixelAccumulator(width, height);
        drawing.draw(accumulator);
        WritableImage prepared = new WritableImage(width, height);
        PixelWriter writer = prepared.getPixelWriter();
        double[] sums = accumulator.sums;
        for (int i = 0; i < accumulator.counts.length; i++) {
            int count = accumulator.counts[i];
            if (count > 0) {
                writer.setColor(i % width, i / width, new Color(sums[4 * i] / count, sums[4 * i + 1] / count,
                        sums[4 * i + 2] / count, sums[4 * i + 3] / count));
            } else if (!transparent) {
                writer.setColor(i % width, i / width, Color.WHITE);
            }
        }
        image = prepared;
    }

    @Override
    public void render(GraphicsContext gc) {
        WritableImage prepared = image;
        if (prepared != null) {
            gc.drawImage(prepared, 0, 0);
        }
    }
}
