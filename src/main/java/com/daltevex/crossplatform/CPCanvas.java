package com.daltevex.crossplatform;

import com.daltevex.igraphics.IDrawing;

/**
 * A canvas that stacks layers, each drawn from an IDrawing, on top of a platform component N.
 */
public interface CPCanvas<N> {
    /** How overlapping marks of a layer combine. */
    enum Rendering {
        AlphaBlended, Density, Opaque
    }

    /** Colours a density layer: maps a pressure in [0, 1] to an ARGB colour. */
    interface PaletteProvider {
        /**
         * Called once per pixel of a density layer, so it should be cheap.
         */
        int getARGB(double pressure);
    }

    void addLayer(IDrawing drawing);

    void addBufferedLayer(IDrawing drawing);

    void addAveragingLayer(Rendering rendering, IDrawing drawing);

    /**
     * The palette colours each pixel by how much of the drawing's marks overlap there.
     */
    void addDensityLayer(Rendering rendering, IDrawing drawing, PaletteProvider paletteProvider);

    /** Re-prepares every layer, then repaints. */
    void refresh();

    /** Repaints from what the layers have prepared. */
    void repaint();

    double getWidth();

    double getHeight();

    N getNativeComponent();
}
