package com.daltevex.crossplatform.javafx.layer;

import com.daltevex.igraphics.IDrawing;

import javafx.scene.canvas.GraphicsContext;
import javafx.scene.image.PixelWriter;
import javafx.scene.image.WritableImage;

/**
 * A layer whose image is coloured pixel by pixel from what a PixelAccumulator adds up of the
 * drawing's marks.
 */
abstract class AccumulatingJavaFXLayer extends JavaFXLayer {
    /**
     * Volatile because prepare runs off the FX thread and render reads the field on it.
     */
    private volatile WritableImage image;

    AccumulatingJavaFXLayer(IDrawing drawing) {
        super(drawing);
    }

    @Override
    public void prepare(int width, int height) {
        // A WritableImage needs a positive size, so an empty canvas clears the image and render
        // draws nothing.
        if (width == 0 || height == 0) {
            image = null;
            return;
        }
        PixelAccumulator accumulator = new PixelAccumulator(width, height);
        drawing.draw(accumulator);
        WritableImage prepared = new WritableImage(width, height);
        paint(accumulator, prepared.getPixelWriter());
        // Published only after it is fully painted, so render never shows a half-coloured image.
        image = prepared;
    }

    /** Colours the pixels from the accumulated marks; pixel i is at (i % width, i / width). */
    abstract void paint(PixelAccumulator accumulator, PixelWriter writer);

    @Override
    public void render(GraphicsContext gc) {
        WritableImage prepared = image;
        if (prepared != null) {
            gc.drawImage(prepared, 0, 0);
        }
    }
}
