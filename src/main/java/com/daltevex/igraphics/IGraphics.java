package com.daltevex.igraphics;

/**
 * Platform independent drawing surface. Shapes are moved by the offset point; the index and
 * callback identify the shape when the graphics is hit-testing instead of painting.
 */
public interface IGraphics {
    void fill(Rectangle2D.Double rectangle, Point offsetPoint, int index, ICallback<Integer> callback);

    /**
     * When hit-testing, draw tests the whole rectangle, not only its outline.
     */
    void draw(Rectangle2D.Double rectangle, Point offsetPoint, int index, ICallback<Integer> callback);
}
