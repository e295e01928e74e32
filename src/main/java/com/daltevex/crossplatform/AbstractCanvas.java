package com.daltevex.crossplatform;

/**
 * Base of the platform canvases.
 */
public abstract class AbstractCanvas<N> implements CPCanvas<N> {
}
