package com.daltevex.crossplatform.javafx.layer;

import com.daltevex.crossplatform.CPCanvas;
import com.daltevex.igraphics.IDrawing;
import com.daltevex.igraphics.javafx.JavaFXIGraphics;

import java.util.concurrent.atomic.AtomicReference;

import javafx.scene.SnapshotParameters;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.image.PixelReader;
import javafx.scene.image.PixelWriter;
import javafx.scene.image.WritableImage;
import javafx.scene.paint.Color;

/**
 * Prepare records the drawing on an off-screen canvas (allowed off the FX thread, as that canvas
 * is in no scene); the next render turns it into an image, which later renders reuse. With a
 * palette the marks are alpha blended and each pixel's accumulated opacity is the pressure the
 * palette colours.
 */
public class BufferedJavaFXLayer extends JavaFXLayer {
    private final boolean transparent;
    private final CPCanvas.PaletteProvider paletteProvider;
    private final AtomicReference<Canvas> buffer = new AtomicReference<>();
    /**
     * Read and written only by render on the FX thread. Canvases cross threads through the buffer.
     */
    private WritableImage image;

    public BufferedJavaFXLayer(IDrawing drawing, boolean transparent) {
        this(drawing, transparent, null);
    }

    public BufferedJavaFXLayer(IDrawing drawing, boolean transparent, CPCanvas.PaletteProvider paletteProvider) {
        super(drawing);
        this.transparent = transparent;
        this.paletteProvider = paletteProvider;
    }

    @Override
    public void prepare(int width, int height) {
        // This canvas is in no scene, so it can be built and drawn here off the FX thread.
        Canvas canvas = new Canvas(width, height);
        drawing.draw(new JavaFXIGraphics(canvas.getGraphicsContext2D(), null));
        buffer.set(canvas);
    }

    @Override
    public void render(GraphicsContext gc) {
        // getAndSet takes each prepared canvas exactly once. Later renders reuse the image until
        // prepare runs again.
        Canvas canvas = buffer.getAndSet(null);
        if (canvas != null) {
            image = null;
            // A snapshot needs at least one pixel. An empty canvas leaves the image null, so
            // nothing is drawn.
            if (canvas.getWidth() >= 1 && canvas.getHeight() >= 1) {
                SnapshotParameters parameters = new SnapshotParameters();
                parameters.setFill(transparent ? Color.TRANSPARENT : Color.WHITE);
                image = canvas.snapshot(parameters, null);
                if (paletteProvider != null) {
                    colour(image);
                }
            }
        }
        if (image != null) {
            gc.drawImage(image, 0, 0);
        }
    }

    private void colour(WritableImage image) {
        PixelReader reader = image.getPixelReader();
        PixelWriter writer = image.getPixelWriter();
        for (int y = 0; y < (int) image.getHeight(); y++) {
            for (int x = 0; x < (int) image.getWidth(); x++) {
                // Opacity in 0..255 becomes a pressure in [0, 1], so alpha 128 gives about 0.50.
                // Fully clear pixels keep their snapshot colour.
                int alpha = reader.getArgb(x, y) >>> 24;
                if (alpha > 0) {
                    writer.setArgb(x, y, paletteProvider.getARGB(alpha / 255.0));
                }
            }
        }
    }
}
