/*
 * Notified by an IDrawing, via addIDrawingListener, when it changes.
 */
package com.daltevex.igraphics;

public interface IDrawingListener {
    void iDrawingChanged();
}
