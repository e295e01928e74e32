package com.daltevex.igraphics.javafx;

import com.daltevex.igraphics.IGraphics;
import com.daltevex.igraphics.Point;

import javafx.scene.canvas.GraphicsContext;
import javafx.scene.input.MouseEvent;

/**
 * A canvas painted by render. A mouse click runs render without a context to hit-test the
 * click; the shapes under it call back. The canvas repaints when its size changes.
 */
public abstract class ICanvas extends ResizableCanvas {
    private static final Point ORIGIN = new Point(0, 0);

    public ICanvas() {
        // A change of size repaints at once, with the new width and height.
        widthProperty().addListener(observable -> repaint());
        heightProperty().addListener(observable -> repaint());
        // This render has no context, so it paints nothing; it only makes the shapes under the
        // click call back.
        addEventHandler(MouseEvent.MOUSE_CLICKED,
                event -> render(new JavaFXIGraphics(null, new Point(event.getX(), event.getY())), ORIGIN));
    }

    public abstract void render(IGraphics graphics, Point offsetPoint);

    public void repaint() {
        GraphicsContext gc = getGraphicsContext2D();
        // Cleared first, because render draws over whatever is already there.
        gc.clearRect(0, 0, getWidth(), getHeight());
        render(new JavaFXIGraphics(gc, null), ORIGIN);
    }
}
