/*
 * Shows a stack of drawing layers on one resizable JavaFX canvas placed in a StackPane, painting
 * them in the order they were added. Each add method wraps a drawing in a layer and subscribes to
 * the drawing's changes. Buffered, density and averaging layers are put into a shared dirty set,
 * while direct layers only ask for a redraw. Two timers drive the work. The prepare timer has each
 * dirty layer prepare at the current canvas size and then requests a render. The render timer
 * posts a pass to the JavaFX thread that clears the canvas and draws every layer.
 */
package com.daltevex.crossplatform.javafx;

import com.daltevex.crossplatform.AbstractCanvas;
import com.daltevex.crossplatform.CPCanvas;
import com.daltevex.crossplatform.javafx.layer.AveragingJavaFXLayer;
import com.daltevex.crossplatform.javafx.layer.BufferedJavaFXLayer;
import com.daltevex.crossplatform.javafx.layer.DensityJavaFXLayer;
import com.daltevex.crossplatform.javafx.layer.DirectJavaFXLayer;
import com.daltevex.crossplatform.javafx.layer.JavaFXLayer;
import com.daltevex.igraphics.IDrawing;
import com.daltevex.igraphics.IDrawingListener;
import com.daltevex.igraphics.javafx.JavaFXTiming;
import com.daltevex.igraphics.javafx.ResizableCanvas;
import com.daltevex.igraphics.pressure.LinearPressure;
import com.daltevex.timer.PostponingTimer;
import com.daltevex.timer.Timer;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.scene.Node;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.layout.StackPane;

public class JavaFXCanvas extends AbstractCanvas<Node> {
    private final List<JavaFXLayer> layers = new ArrayList<JavaFXLayer>();
    private final StackPane stackPane = new StackPane();
    private final LayerCanvas canvas = new LayerCanvas();

    // Timings
    private JavaFXTiming prepareTiming = new JavaFXTiming("Prepare");
    private JavaFXTiming renderTiming = new JavaFXTiming("Render");

    final InvalidationListener invalidationListener = new InvalidationListener() {
        @Override
        public void invalidated(Observable observable) {
        }
    };

    /**
     * Runs after the field initializers, so LayerCanvas and its timer threads already exist.
     * Binding the canvas size to the pane makes it track the pane as it resizes. The closing
     * markAllDirty finds no layers yet, but it still restarts the prepare timer.
     */
    protected JavaFXCanvas() {
        canvas.widthProperty().addListener(invalidationListener);
        canvas.heightProperty().addListener(invalidationListener);
        stackPane.getChildren().add(canvas);
        canvas.widthProperty().bind(stackPane.widthProperty());
        canvas.heightProperty().bind(stackPane.heightProperty());

        canvas.markAllDirty();
    }

    @Override
    public void addDensityLayer(final CPCanvas.Rendering rendering, IDrawing drawing, CPCanvas.PaletteProvider paletteProvider) {
        final JavaFXLayer layer;
        // Picks the layer type from the rendering mode: Density gets a density layer with linear
        // pressure and the palette, AlphaBlended gets a buffered layer with the palette, and
        // Opaque gets a buffered layer with no palette. Any other value throws before the layer is
        // added or a listener is registered.
        switch (rendering) {
            case Density:
                layer = new DensityJavaFXLayer(drawing, 0, 0, true, new LinearPressure(), paletteProvider);
                layers.add(layer);
                break;
            case AlphaBlended:
                layer = new BufferedJavaFXLayer(drawing, true, paletteProvider);
                layers.add(layer);
                break;
            case Opaque:
                layer = new BufferedJavaFXLayer(drawing, true);
                layers.add(layer);
                break;
            default:
                throw new IllegalArgumentException();
        }

        // The listener captures the final layer, so each change re-queues just this layer for
        // prepare. The markDirty right after it makes the new layer get prepared once even if its
        // drawing never changes.
        drawing.addIDrawingListener(new IDrawingListener() {
            @Override
            public void iDrawingChanged() {
                canvas.markDirty(layer);
            }
        });
        canvas.markDirty(layer);
    }

    @Override
    public void addAveragingLayer(final CPCanvas.Rendering rendering, IDrawing drawing) {
        final JavaFXLayer layer;
        // Unlike addDensityLayer, AlphaBlended and Opaque both yield the same buffered layer with
        // no palette; only Density gets an averaging layer.
        switch (rendering) {
            case Density:
                layer = new AveragingJavaFXLayer(drawing, true);
                layers.add(layer);
                break;
            case AlphaBlended:
                layer = new BufferedJavaFXLayer(drawing, true);
                layers.add(layer);
                break;
            case Opaque:
                layer = new BufferedJavaFXLayer(drawing, true);
                layers.add(layer);
                break;
            default:
                throw new IllegalArgumentException();
        }

        drawing.addIDrawingListener(new IDrawingListener() {
            @Override
            public void iDrawingChanged() {
                canvas.markDirty(layer);
            }
        });
        canvas.markDirty(layer);
    }

    @Override
    public void addLayer(IDrawing drawing) {
        // Changes to a direct layer only schedule a render, and the layer is drawn straight onto
        // the graphics context in the render pass. refresh still passes direct layers through
        // prepare, since markAllDirty takes every layer in the list.
        final DirectJavaFXLayer layer = new DirectJavaFXLayer(drawing);
        layers.add(layer);

        drawing.addIDrawingListener(new IDrawingListener() {
            @Override
            public void iDrawingChanged() {
                canvas.scheduleRender();
            }
        });
        canvas.scheduleRender();
    }

    @Override
    public void addBufferedLayer(IDrawing drawing) {
        final BufferedJavaFXLayer layer = new BufferedJavaFXLayer(drawing, true);
        layers.add(layer);

        drawing.addIDrawingListener(new IDrawingListener() {
            @Override
            public void iDrawingChanged() {
                canvas.markDirty(layer);
            }
        });
        canvas.markDirty(layer);
    }

    @Override
    public void refresh() {
        // Re-prepares every layer and then renders, unlike repaint, which only redraws from what
        // the layers last prepared.
        canvas.markAllDirty();
    }

    @Override
    public void repaint() {
        canvas.scheduleRender();
    }

    @Override
    public double getWidth() {
        // Because of the binding in the constructor, this follows the pane's width.
        return canvas.getWidth();
    }

    @Override
    public double getHeight() {
        return canvas.getHeight();
    }

    @Override
    public Node getNativeComponent() {
        return stackPane;
    }

    /**
     * The dirty set is changed by markDirty on the caller's thread and read by prepare on the
     * prepare timer's thread, both under this canvas's lock.
     */
    private class LayerCanvas extends ResizableCanvas {
        /**
         * Being a set, it holds a layer that changes several times before the prepare timer fires
         * only once, so that layer is prepared once.
         */
        private final Set<JavaFXLayer> dirtyLayers = new HashSet<JavaFXLayer>();

        // Timer
        protected final Timer prepareTimer = new PostponingTimer(50, new Timer.TimerListener() {
            @Override
            public void timerTriggered() {
                LayerCanvas.this.prepare();
            }
        });
        protected final Timer renderTimer = new PostponingTimer(10, new Timer.TimerListener() {
            @Override
            public void timerTriggered() {
                LayerCanvas.this.render();
            }
        });

        private LayerCanvas() {
            // Each timer runs on its own thread; marking both threads as daemons lets the JVM exit
            // while they are still waiting.
            Thread prepareTimerThread = new Thread(prepareTimer);
            prepareTimerThread.setDaemon(true);
            prepareTimerThread.start();

            Thread renderTimerThread = new Thread(renderTimer);
            renderTimerThread.setDaemon(true);
            renderTimerThread.start();
        }

        private synchronized void markDirty(JavaFXLayer layer) {
            dirtyLayers.add(layer);
            prepareTimer.restart();
        }

        /**
         * Holds this canvas's lock while it walks the outer layer list and adds every layer to the
         * dirty set.
         */
        private synchronized void markAllDirty() {
            for (JavaFXLayer layer : layers) {
                dirtyLayers.add(layer);
            }
            prepareTimer.restart();
        }

        private void prepare() {
            prepareTiming.start();

            // The size is read once and cast to int, which drops the fraction: a width of 600.7
            // gives 600 for every layer in this pass.
            double width = getWidth();
            double height = getHeight();

            ArrayList<JavaFXLayer> layers;
            // Copying and clearing under the lock lets the slow layer.prepare calls run without
            // holding it. A layer marked during those calls goes into the emptied set and restarts
            // the timer, so it is prepared again rather than lost.
            synchronized (this) {
                layers = new ArrayList<JavaFXLayer>(dirtyLayers);
                dirtyLayers.clear();
            }

            for (JavaFXLayer layer : layers) {
                layer.prepare((int) width, (int) height);
            }

            prepareTiming.end();
            // Requests a render so that the newly prepared layers appear.
            scheduleRender();
        }

        private void render() {
            // Drawing on the GraphicsContext has to happen on the JavaFX application thread, so
            // the timer thread only posts the work there.
            Platform.runLater(new Runnable() {
                 @Override
                 public void run() {
                     renderTiming.start();
                     GraphicsContext gc = getGraphicsContext2D();

                     // Draw background
                     gc.clearRect(0, 0, canvas.getWidth(), canvas.getHeight());

                     // Draw layers
                     for (JavaFXLayer layer : layers) {
                         // Walks the outer list in insertion order, so layers added later paint
                         // over earlier ones.
                         layer.render(gc);
                     }

                     double width = getWidth();
                     double height = getHeight();

                     // The render timing ends before the overlays are drawn, so drawing the two
                     // timing readouts is not counted in it.
                     renderTiming.end();

                     prepareTiming.draw(gc, new Dimension((int) width, (int) height), 32);
                     renderTiming.draw(gc, new Dimension((int) width, (int) height), 16);
                 }
             });
        }

        /**
         * Only restarts the render timer; the render itself happens when that timer fires.
         */
        public void scheduleRender() {
            renderTimer.restart();
        }
    }
}
