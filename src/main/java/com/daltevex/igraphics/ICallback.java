package com.daltevex.igraphics;

/**
 * Called back by an IGraphics with the object (e.g. the index) of the shape that was hit.
 */
public interface ICallback<T> {
    /**
     * Called once for every shape that contains the hit point, so overlapping shapes all call
     * back.
     */
    void callingBack(T object);
}
