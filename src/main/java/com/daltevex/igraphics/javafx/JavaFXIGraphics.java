/*
 * Adapts IGraphics to a JavaFX GraphicsContext, either painting each rectangle moved by the offset
 * point or, when the context is null, testing it against a hit point. ICanvas renders the same
 * shapes in both modes, once per repaint and once per mouse click. PixelAccumulator extends this
 * class and reads colours from the context.
 */
package com.daltevex.igraphics.javafx;

import com.daltevex.igraphics.ICallback;
import com.daltevex.igraphics.IGraphics;
import com.daltevex.igraphics.Point;
import com.daltevex.igraphics.Rectangle2D;

import javafx.scene.canvas.GraphicsContext;

/**
 * IGraphics on a JavaFX GraphicsContext. Without a context it paints nothing and hit-tests
 * instead: every shape that contains the hit point calls its callback with its index.
 */
public class JavaFXIGraphics implements IGraphics {
    private final GraphicsContext context;
    private final Point hitPoint;

    public JavaFXIGraphics(GraphicsContext context, Point hitPoint) {
        this.context = context;
        this.hitPoint = hitPoint;
    }

    /**
     * Subclasses read the current fill and stroke from here; it is null in hit-testing mode.
     */
    public GraphicsContext getContext() {
        return context;
    }

    @Override
    public void fill(Rectangle2D.Double rectangle, Point offsetPoint, int index, ICallback<Integer> callback) {
        if (context != null) {
            context.fillRect(rectangle.x + offsetPoint.x, rectangle.y + offsetPoint.y, rectangle.width, rectangle.height);
        } else {
            hitTest(rectangle, offsetPoint, index, callback);
        }
    }

    @Override
    public void draw(Rectangle2D.Double rectangle, Point offsetPoint, int index, ICallback<Integer> callback) {
        if (context != null) {
            context.strokeRect(rectangle.x + offsetPoint.x, rectangle.y + offsetPoint.y, rectangle.width, rectangle.height);
        } else {
            hitTest(rectangle, offsetPoint, index, callback);
        }
    }

    private void hitTest(Rectangle2D.Double rectangle, Point offsetPoint, int index, ICallback<Integer> callback) {
        // The hit point is moved back by the offset instead of moving the rectangle forward. A
        // null hit point matches nothing, so the callback is then never called.
        if (hitPoint != null && rectangle.contains(hitPoint.x - offsetPoint.x, hitPoint.y - offsetPoint.y)) {
            callback.callingBack(index);
        }
    }
}
