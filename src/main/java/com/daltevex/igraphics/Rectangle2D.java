/*
 * Immutable rectangles given by their top-left corner and size.
 */
package com.daltevex.igraphics;

public abstract class Rectangle2D {
    public static class Double extends Rectangle2D {
        public final double x;
        public final double y;
        public final double width;
        public final double height;

        public Double(double x, double y, double width, double height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        /**
         * Half-open: a point on the left or top edge is inside, but one on the right or bottom
         * edge is not, so adjacent rectangles share no point.
         */
        public boolean contains(double px, double py) {
            return px >= x && py >= y && px < x + width && py < y + height;
        }
    }
}
