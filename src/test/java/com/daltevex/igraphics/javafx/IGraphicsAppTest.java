/*
 * Opens IGraphicsApp in a Stage on the JavaFX thread and checks that a click inside a rectangle
 * turns its outline red while the previously selected one loses that colour. showApp must run
 * first: it starts the toolkit, builds the stage and keeps the scene root's first child as the
 * ICanvas that click and outline use. close shuts the stage after all tests.
 */
package com.daltevex.igraphics.javafx;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltevex.FxThread;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

class IGraphicsAppTest {
    private static Stage stage;
    private static ICanvas canvas;

    @BeforeAll
    static void showApp() throws Exception {
        FxThread.start();
        canvas = FxThread.call(() -> {
            try {
                stage = new Stage();
                new IGraphicsApp().start(stage);
            } catch (Exception e) {
                // start may throw checked exceptions, which a Supplier cannot, so they are
                // wrapped; task.get inside FxThread.call then rethrows the failure to the test.
                throw new IllegalStateException(e);
            }
            // The canvas is taken to be the first child of the scene's root.
            return (ICanvas) stage.getScene().getRoot().getChildrenUnmodifiable().get(0);
        });
    }

    @AfterAll
    static void close() throws Exception {
        FxThread.call(() -> {
            stage.close();
            return null;
        });
    }

    private static void click(Node node, double x, double y) throws Exception {
        FxThread.call(() -> {
            // A primary-button MOUSE_CLICKED with a click count of 1, whose scene and screen
            // coordinates are the same, fired straight at the node, so no window focus is
            // involved.
            Event.fireEvent(node, new MouseEvent(MouseEvent.MOUSE_CLICKED, x, y, x, y, MouseButton.PRIMARY, 1,
                    false, false, false, false, false, false, false, false, false, true, null));
            return null;
        });
    }

    /** Colour on the left edge of a rectangle, where its outline is stroked. */
    private static Color outline(double x, double y) throws Exception {
        return FxThread.call(() -> canvas.snapshot(null, null).getPixelReader().getColor((int) x, (int) y));
    }

    private static boolean isRed(Color color) {
        // Red counts as red when it exceeds green by more than 0.2, a margin rather than an exact
        // colour, so a blended outline pixel still counts.
        return color.getRed() - color.getGreen() > 0.2;
    }

    @Test
    void clickSelectsRectangleAndDrawsItRed() throws Exception {
        assertTrue(FxThread.call(() -> canvas.getWidth() > 0 && canvas.getHeight() > 0), "canvas follows the window");
        assertTrue(!isRed(outline(300, 60)) && !isRed(outline(50, 150)), "nothing selected at first");

        // (350, 60) lies inside the rectangle whose left edge is sampled at (300, 60).
        click(canvas, 350, 60);
        assertTrue(isRed(outline(300, 60)), "third rectangle selected");
        assertTrue(!isRed(outline(50, 150)));

        click(canvas, 100, 200);
        assertTrue(isRed(outline(50, 150)), "selection moved to the first rectangle");
        assertTrue(!isRed(outline(300, 60)));
    }
}
