package com.daltevex.igraphics;

/**
 * Something that draws itself onto an IGraphics and tells its listeners when it changes.
 */
public interface IDrawing {
    /**
     * The graphics may be hit-testing rather than painting, so draw the same shapes either way.
     */
    void draw(IGraphics graphics);

    void addIDrawingListener(IDrawingListener listener);
}
