/*
 * Sample JavaFX application that draws three rectangles on an ICanvas filling the window and
 * outlines the selected one in red. Every fill and draw call passes the rectangle's index and a
 * shared callback. When that callback is invoked with an index, it stores the index in a
 * single-selection holder and repaints, so the next render strokes that rectangle red.
 */
package com.daltevex.igraphics.javafx;

import com.daltevex.igraphics.ICallback;
import com.daltevex.igraphics.IGraphics;
import com.daltevex.igraphics.Point;
import com.daltevex.igraphics.Rectangle2D;
import com.daltevex.selection.MutableSingleSelection;
import com.daltevex.selection.implementation.SimpleSingleSelection;

import javafx.application.Application;
import javafx.scene.Scene;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

/**
 * Sample App for IGraphics
 */
public class IGraphicsApp extends Application {
    @Override
    public void start(Stage primaryStage) throws Exception {
        primaryStage.setTitle("IGraphics");
        primaryStage.setWidth(600);
        primaryStage.setHeight(600);

        StackPane root = new StackPane();

        // Each row is x, y, width and height. For example, the second row is 140 by 300 at (150,
        // 28), which overlaps the first, and later rows are drawn over earlier ones.
        final double[][] rectangles = new double[][] {
                {50, 50, 200, 200},
                {150, 28, 140, 300},
                {300, 48, 100, 30},
        };

        final MutableSingleSelection<Integer> selection = new SimpleSingleSelection<Integer>();

        // Each rectangle is filled and stroked with its index and a callback, which selects the
        // rectangle with that index and repaints.
        final ICanvas iCanvas = new ICanvas() {
            // The callback gets back the Integer index passed to fill or draw; any other object
            // would fail the cast in callingBack.
            ICallback<Integer> callback = new ICallback() {
                public void select(Integer selected) {
                    selection.setSelected(selected);
                    repaint();
                }

                @Override
                public void callingBack(Object object) {
                    select((Integer) object);
                }
            };

            @Override
            public void render(IGraphics graphics, Point offsetPoint) {
                // Assumes the graphics is a JavaFXIGraphics; any other kind throws
                // ClassCastException here.
                JavaFXIGraphics javaFXGraphics = (JavaFXIGraphics) graphics;
                for (int i = 0; i < rectangles.length; i++) {
                    double[] rectangle = rectangles[i];

                    // Colours are set only when a context exists, but fill and draw are still
                    // called with the index and the callback either way.
                    if (javaFXGraphics.getContext() != null) javaFXGraphics.getContext().setFill(Color.DARKGRAY);
                    javaFXGraphics.fill(new Rectangle2D.Double(rectangle[0], rectangle[1], rectangle[2], rectangle[3]), offsetPoint, i, callback);

                    // The selected index is stroked red and every other one black, so changing the
                    // selection shows only after the repaint.
                    if (javaFXGraphics.getContext() != null) javaFXGraphics.getContext().setStroke(selection.isSelected(i) ? Color.RED : Color.BLACK);
                    javaFXGraphics.draw(new Rectangle2D.Double(rectangle[0], rectangle[1], rectangle[2], rectangle[3]), offsetPoint, i, callback);
                }
            }
        };

        // Binding keeps the canvas the size of the root, and so of the window.
        iCanvas.widthProperty().bind(root.widthProperty());
        iCanvas.heightProperty().bind(root.heightProperty());

        root.getChildren().add(iCanvas);
        primaryStage.setScene(new Scene(root));
        primaryStage.show();
    }

    public static void main(String[] args) {
        launch(args);
    }
}
