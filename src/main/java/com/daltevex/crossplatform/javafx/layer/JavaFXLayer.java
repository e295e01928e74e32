package com.daltevex.crossplatform.javafx.layer;

import com.daltevex.igraphics.IDrawing;

import javafx.scene.canvas.GraphicsContext;

/**
 * One layer of a JavaFXCanvas, drawn from its IDrawing.
 */
public abstract class JavaFXLayer {
    /**
     * Used from both the preparing thread and the FX thread. It is final and set once.
     */
    protected final IDrawing drawing;

    protected JavaFXLayer(IDrawing drawing) {
        this.drawing = drawing;
    }

    /** Builds what render draws for a canvas of this size; runs off the FX thread. */
    public void prepare(int width, int height) {
    }

    /** Draws the layer; runs on the FX thread. */
    public abstract void render(GraphicsContext gc);
}
