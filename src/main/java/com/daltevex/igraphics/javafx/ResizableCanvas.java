package com.daltevex.igraphics.javafx;

import javafx.scene.canvas.Canvas;

/**
 * A canvas whose size is set from outside (e.g. bound to its parent's size). It asks for no
 * minimum size, so a parent bound to it can still shrink.
 */
public class ResizableCanvas extends Canvas {
    @Override
    public boolean isResizable() {
        // A plain Canvas is not resizable, so a layout would leave it at its preferred size.
        return true;
    }

    @Override
    public double minWidth(double height) {
        return 0;
    }

    @Override
    public double minHeight(double width) {
        return 0;
    }
}
