package com.daltevex.igraphics.pressure;

/**
 * Maps a count linearly onto [0, 1] between a minimum and a maximum count.
 */
public class LinearPressure {
    public double pressure(int count, int min, int max) {
        if (max <= min) {
            // When the range is empty, anything above min is full pressure and the rest is none.
            return count > min ? 1 : 0;
        }
        return Math.max(0, Math.min(1, (count - min) / (double) (max - min)));
    }
}
