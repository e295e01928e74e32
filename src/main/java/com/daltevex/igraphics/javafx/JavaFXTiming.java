package com.daltevex.igraphics.javafx;

import java.awt.Dimension;

import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Color;

/**
 * Measures how long a named step took and draws the last time as an overlay.
 */
public class JavaFXTiming {
    private final String name;
    /**
     * Volatile, since start and end may run on another thread than draw.
     */
    private volatile long startNanos;
    private volatile long lastNanos;

    public JavaFXTiming(String name) {
        this.name = name;
    }

    public void start() {
        startNanos = System.nanoTime();
    }

    public void end() {
        lastNanos = System.nanoTime() - startNanos;
    }

    /** Draws the last time at the left edge, fromBottom pixels above the bottom of size. */
    public void draw(GraphicsContext gc, Dimension size, int fromBottom) {
        gc.save();
        gc.setFill(Color.BLACK);
        // Nanoseconds are shown as milliseconds, so 2,500,000 ns shows as 2.5 ms.
        gc.fillText(String.format("%s: %.1f ms", name, lastNanos / 1e6), 4, size.height - fromBottom);
        gc.restore();
    }
}
