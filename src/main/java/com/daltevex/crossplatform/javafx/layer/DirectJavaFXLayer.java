package com.daltevex.crossplatform.javafx.layer;

import com.daltevex.igraphics.IDrawing;
import com.daltevex.igraphics.javafx.JavaFXIGraphics;

import javafx.scene.canvas.GraphicsContext;

/**
 * Draws its drawing straight onto the canvas at every render; nothing is prepared.
 */
public class DirectJavaFXLayer extends JavaFXLayer {
    public DirectJavaFXLayer(IDrawing drawing) {
        super(drawing);
    }

    @Override
    public void render(GraphicsContext gc) {
        // save and restore keep the fill, stroke and other state set by the drawing from leaking
        // into later layers.
        gc.save();
        drawing.draw(new JavaFXIGraphics(gc, null));
        gc.restore();
    }
}
