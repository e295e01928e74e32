/*
 * Checks that a JavaFXCanvas paints its layers and repaints them when a drawing reports a change,
 * by reading pixels from snapshots taken on the JavaFX thread. Square fills a fixed square in its
 * current colour and tells its listeners when that colour changes. drawsAndRepaints adds one
 * through either a buffered or a direct layer and polls pixels until they match, because painting
 * runs on timers. startFx must run before any snapshot. The last test floods the prepare timer
 * with changes, then checks that a newly added layer still gets drawn.
 */
package com.daltevex.crossplatform.javafx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltevex.FxThread;
import com.daltevex.igraphics.IDrawing;
import com.daltevex.igraphics.IDrawingListener;
import com.daltevex.igraphics.IGraphics;
import com.daltevex.igraphics.Point;
import com.daltevex.igraphics.Rectangle2D;
import com.daltevex.igraphics.javafx.JavaFXIGraphics;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;

class JavaFXCanvasTest {
    /** Fills one square in its current colour. */
    static class Square implements IDrawing {
        /**
         * Filled by addIDrawingListener when the canvas registers itself; change notifies each
         * entry so the canvas repaints.
         */
        final List<IDrawingListener> listeners = new ArrayList<>();
        /**
         * Volatile because change writes it from the test thread while draw reads it on whichever
         * thread paints the layer.
         */
        volatile Color color = Color.BLUE;

        @Override
        public void draw(IGraphics graphics) {
            ((JavaFXIGraphics) graphics).getContext().setFill(color);
            // The square spans 20 to 120 on both axes, so the probe at (60, 60) lies inside it and
            // (150, 150) lies outside.
            graphics.fill(new Rectangle2D.Double(20, 20, 100, 100), new Point(0, 0), 0, null);
        }

        @Override
        public void addIDrawingListener(IDrawingListener listener) {
            listeners.add(listener);
        }

        void change(Color newColor) {
            color = newColor;
            listeners.forEach(IDrawingListener::iDrawingChanged);
        }
    }

    @BeforeAll
    static void startFx() {
        FxThread.start();
    }

    private static Color pixel(JavaFXCanvas canvas, int x, int y) throws Exception {
        // A snapshot has to be taken on the JavaFX thread, so it goes through FxThread.call, which
        // waits at most 10 seconds.
        return FxThread.call(() -> canvas.getNativeComponent().snapshot(null, null).getPixelReader().getColor(x, y));
    }

    /** The layers are prepared and painted by timers, so poll for a while. */
    private static void assertPixel(Color expected, JavaFXCanvas canvas, int x, int y) throws Exception {
        Color actual = pixel(canvas, x, y);
        // Up to 100 retries 20 ms apart, about 2 seconds in all, before the last reading is
        // asserted.
        for (int i = 0; i < 100 && !actual.equals(expected); i++) {
            Thread.sleep(20);
            actual = pixel(canvas, x, y);
        }
        assertEquals(expected, actual);
    }

    private static void drawsAndRepaints(BiConsumer<JavaFXCanvas, IDrawing> addLayer) throws Exception {
        // The empty braces create an anonymous subclass of JavaFXCanvas.
        JavaFXCanvas canvas = new JavaFXCanvas() { };
        ((StackPane) canvas.getNativeComponent()).resize(200, 200);
        // The canvas reports the size of its native StackPane, which was just resized to 200 by
        // 200.
        assertEquals(200, canvas.getWidth());
        Square square = new Square();
        addLayer.accept(canvas, square);

        assertPixel(Color.BLUE, canvas, 60, 60);
        assertPixel(Color.WHITE, canvas, 150, 150);
        // change notifies the canvas, so the pixel must turn orange only through the repaint it
        // triggers.
        square.change(Color.ORANGE);
        assertPixel(Color.ORANGE, canvas, 60, 60);
    }

    @Test
    void bufferedLayerIsPreparedAndRepaintedOnChange() throws Exception {
        drawsAndRepaints(JavaFXCanvas::addBufferedLayer);
    }

    @Test
    void directLayerIsRepaintedOnChange() throws Exception {
        drawsAndRepaints(JavaFXCanvas::addLayer);
    }

    @Test
    void changesWhilePreparingKeepThePrepareTimerWorking() throws Exception {
        JavaFXCanvas canvas = new JavaFXCanvas() { };
        List<Square> squares = new ArrayList<>();
        // 4000 buffered layers make one prepare pass take long enough to overlap the changes
        // below.
        for (int i = 0; i < 4000; i++) {
            squares.add(new Square());
            canvas.addBufferedLayer(squares.get(i));
        }
        // Each half is marked just as the prepare that 50 ms of quiet starts copies the other half.
        for (int round = 0; round < 40; round++) {
            Thread.sleep(50);
            // round % 2 * 2000 picks the half: round 2 marks squares 0 to 1999, and round 3 marks
            // squares 2000 to 3999.
            squares.subList(round % 2 * 2000, round % 2 * 2000 + 2000).forEach(square -> square.change(Color.RED));
        }
        CountDownLatch drawn = new CountDownLatch(1);
        // This layer is added only after the churn; if the prepare timer had stopped, draw would
        // never run and the await would time out after 2 seconds.
        canvas.addBufferedLayer(new Square() {
            @Override
            public void draw(IGraphics graphics) {
                drawn.countDown();
            }
        });
        assertTrue(drawn.await(2, TimeUnit.SECONDS));
    }
}
