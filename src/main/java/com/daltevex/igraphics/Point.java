/*
 * An immutable x, y pair, used as offsets and hit points.
 */
package com.daltevex.igraphics;

public class Point {
    public final double x;
    public final double y;

    public Point(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
