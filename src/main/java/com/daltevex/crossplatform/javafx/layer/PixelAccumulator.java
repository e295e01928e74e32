/*
 * Counts, for every pixel of a width by height grid, how many marks of a drawing cover it and sums
 * their colour channels, so that AccumulatingJavaFXLayer can colour the pixels afterwards. Fill
 * covers the rectangle's pixels using the context's fill, and draw covers a one-pixel outline
 * using its stroke. Both go through add, which clips each mark to the grid.
 */
package com.daltevex.crossplatform.javafx.layer;

import com.daltevex.igraphics.ICallback;
import com.daltevex.igraphics.Point;
import com.daltevex.igraphics.Rectangle2D;
import com.daltevex.igraphics.javafx.JavaFXIGraphics;

import javafx.scene.canvas.Canvas;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;

/**
 * Paints nothing: adds up, per pixel, how many marks cover it and the sum of their colours. The
 * drawing sets its colours on the (scratch) context as usual; draw marks a one pixel outline.
 */
class PixelAccumulator extends JavaFXIGraphics {
    final int width;
    final int height;
    final int[] counts;
    /** red, green, blue, opacity of pixel i at 4 * i ... 4 * i + 3 */
    final double[] sums;

    PixelAccumulator(int width, int height) {
        // The scratch context only holds the fill and stroke that the drawing sets, which fill and
        // draw read back; nothing is painted on it here.
        super(new Canvas().getGraphicsContext2D(), null);
        this.width = width;
        this.height = height;
        // Both arrays are row-major, so pixel (px, py) has index py * width + px.
        counts = new int[width * height];
        sums = new double[4 * width * height];
    }

    @Override
    public void fill(Rectangle2D.Double rectangle, Point offsetPoint, int index, ICallback<Integer> callback) {
        add(rectangle.x + offsetPoint.x, rectangle.y + offsetPoint.y, rectangle.width, rectangle.height, getContext().getFill());
    }

    @Override
    public void draw(Rectangle2D.Double rectangle, Point offsetPoint, int index, ICallback<Integer> callback) {
        double x = rectangle.x + offsetPoint.x;
        double y = rectangle.y + offsetPoint.y;
        double w = rectangle.width;
        double h = rectangle.height;
        Paint paint = getContext().getStroke();
        // The top and bottom rows span the full width, and the side columns start at y + 1 with
        // height h - 2, so they leave the corners to the rows; with h of 2 or less the sides add
        // nothing.
        add(x, y, w, 1, paint);
        add(x, y + h - 1, w, 1, paint);
        add(x, y + 1, 1, h - 2, paint);
        add(x + w - 1, y + 1, 1, h - 2, paint);
    }

    private void add(double x, double y, double w, double h, Paint paint) {
        // Only plain colours are summed; any other paint, such as a gradient, counts as black.
        Color color = paint instanceof Color ? (Color) paint : Color.BLACK;
        // A pixel counts when its cell overlaps the mark at all: x = 1.5, w = 2 floors the start
        // to 1 and ceils 3.5 to 4, covering px 1, 2 and 3. Ends are clamped to the grid and starts
        // to 0, so only the visible part of a mark is added.
        int x1 = Math.min(width, (int) Math.ceil(x + w));
        int y1 = Math.min(height, (int) Math.ceil(y + h));
        for (int py = Math.max(0, (int) Math.floor(y)); py < y1; py++) {
            for (int px = Math.max(0, (int) Math.floor(x)); px < x1; px++) {
                int i = py * width + px;
                counts[i]++;
                sums[4 * i] += color.getRed();
                sums[4 * i + 1] += color.getGreen();
                sums[4 * i + 2] += color.getBlue();
                sums[4 * i + 3] += color.getOpacity();
            }
        }
    }
}
