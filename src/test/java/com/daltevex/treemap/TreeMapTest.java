/*
 * Builds a two-level tree of weighted leaves, lays it out in a 400 by 200 TreeMap by painting it
 * once, and checks that each leaf's area is in proportion to its weight and that getLeafAt finds
 * each leaf at its centre.
 */
package com.daltevex.treemap;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Point;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

class TreeMapTest {
    /**
     * Leaves override getWeight with a fixed value, while the inner nodes below keep the default.
     */
    static AbstractTreeMapNode leaf(String label, double weight) {
        return new AbstractTreeMapNode(label) {
            @Override
            public double getWeight() {
                return weight;
            }
        };
    }

    @Test
    void leavesGetAreasByWeightAndAreFoundByPoint() {
        AbstractTreeMapNode root = new AbstractTreeMapNode(null) { };
        AbstractTreeMapNode big = new AbstractTreeMapNode("big") { };
        big.add(leaf("a", 3));
        big.add(leaf("b", 1));
        root.add(big);
        // The leaf weights are a = 3, b = 1 and c = 4, 8 in all, so of 80000 pixels a gets 30000,
        // b gets 10000 and c gets 40000.
        root.add(leaf("c", 4));
        TreeMap map = new TreeMap(() -> root);
        map.setSize(400, 200);
        // The bounds asserted below are read only after this paint.
        map.paint(new BufferedImage(400, 200, BufferedImage.TYPE_INT_ARGB).createGraphics());

        double total = 400 * 200;
        // A tolerance of one pixel of area allows for rounding in the layout.
        assertEquals(total * 3 / 8, area(big.getChildren().get(0)), 1);
        assertEquals(total / 8, area(big.getChildren().get(1)), 1);
        assertEquals(total / 2, area(root.getChildren().get(1)), 1);
        for (AbstractTreeMapNode node : new AbstractTreeMapNode[] {big.getChildren().get(0), big.getChildren().get(1), root.getChildren().get(1)}) {
            Point center = new Point((int) node.bounds.getCenterX(), (int) node.bounds.getCenterY());
            assertEquals(node, map.getLeafAt(center));
        }
    }

    private static double area(AbstractTreeMapNode node) {
        return node.bounds.width * node.bounds.height;
    }
}
