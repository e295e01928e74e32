/*
 * Lays out a tree of weighted nodes as nested rectangles in a Swing component, paints them, and
 * finds the leaf under a point. Each paint sets the root's bounds to the component's size,
 * recomputes every node's bounds, and then paints from them. getLeafAt reads the bounds the last
 * paint left, so before the first paint the root's empty bounds make it return null.
 */
package com.daltevex.treemap;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.Rectangle2D;
import java.util.List;

import javax.swing.JComponent;

/**
 * Paints the model's tree as nested rectangles whose areas follow the weights (squarified
 * layout, children in model order). Leaves are filled with their colour and labelled when the
 * label fits; a disabled map is greyed out.
 */
@SuppressWarnings("serial")
public class TreeMap extends JComponent {
    private TreeMapModel model;

    public TreeMap(TreeMapModel model) {
        this.model = model;
    }

    public TreeMapModel getModel() {
        return model;
    }

    /** the leaf laid out under p, or null */
    public AbstractTreeMapNode getLeafAt(Point p) {
        // Where children overlap at p, the last one in list order wins; a branch none of whose
        // children contain p gives null, not the branch.
        AbstractTreeMapNode node = model.getRoot();
        if (node == null || !node.bounds.contains(p)) {
            return null;
        }
        while (!node.getChildren().isEmpty()) {
            AbstractTreeMapNode hit = null;
            for (AbstractTreeMapNode child : node.getChildren()) {
                if (child.bounds.contains(p)) {
                    hit = child;
                }
            }
            if (hit == null) {
                return null;
            }
            node = hit;
        }
        return node;
    }

    @Override
    protected void paintComponent(Graphics g) {
        AbstractTreeMapNode root = model.getRoot();
        if (root == null) {
            return;
        }
        // Layout starts from the root's bounds, so they are set first; every node is laid out
        // again on each paint.
        root.bounds.setRect(0, 0, getWidth(), getHeight());
        layout(root);
        paint((Graphics2D) g, root, 0);
        if (!isEnabled()) {
            g.setColor(new Color(128, 128, 128, 128));
            g.fillRect(0, 0, getWidth(), getHeight());
        }
    }

    private void paint(Graphics2D g, AbstractTreeMapNode node, int depth) {
        Rectangle2D.Double b = node.bounds;
        if (node.getChildren().isEmpty()) {
            if (node.getColor() != null) {
                g.setColor(node.getColor());
                g.fill(b);
            }
            g.setColor(Color.white);
            g.draw(b);
            FontMetrics metrics = g.getFontMetrics();
            String label = node.getLabel();
            // The label is drawn only when it is strictly narrower and shorter than the leaf,
            // centred with half the ascent as the baseline offset.
            if (label != null && metrics.stringWidth(label) < b.width && metrics.getHeight() < b.height) {
                g.setColor(Color.black);
                g.drawString(label, (float) (b.getCenterX() - metrics.stringWidth(label) / 2.0),
                        (float) (b.getCenterY() + metrics.getAscent() / 2.0));
            }
            return;
        }
        for (AbstractTreeMapNode child : node.getChildren()) {
            paint(g, child, depth + 1);
        }
        // Branch borders are drawn after the children so they stay visible; the root, at depth 0,
        // gets none.
        if (depth > 0) {
            g.setColor(Color.darkGray);
            g.draw(b);
        }
    }

    /** lays the children out in the node's bounds, then each child's children in its bounds */
    private static void layout(AbstractTreeMapNode node) {
        List<AbstractTreeMapNode> children = node.getChildren();
        double x = node.bounds.x;
        double y = node.bounds.y;
        double w = node.bounds.width;
        double h = node.bounds.height;
        // Scale turns weight into area: 100 by 50 with total weight 10 gives 500 per unit. The
        // loop stops once the remaining weight or space reaches zero.
        double total = node.getWeight();
        int i = 0;
        while (i < children.size() && total > 0 && w > 0 && h > 0) {
            double side = Math.min(w, h);
            double scale = w * h / total;
            // grow the row along the short side while its worst aspect ratio improves
            int end = i;
            double rowWeight = 0;
            double worst = Double.MAX_VALUE;
            while (end < children.size()) {
                double weight = rowWeight + children.get(end).getWeight();
                // The first child always joins, since worst starts at the largest double; the row
                // closes as soon as the next child would raise its worst aspect ratio.
                double aspect = worstAspect(children, i, end + 1, weight * scale, side, scale);
                if (aspect > worst) {
                    break;
                }
                worst = aspect;
                rowWeight = weight;
                end++;
            }
            // A row of area A along side s is A / s thick: with side 50 and scale 500, a row of
            // weight 4 is 2000 / 50 = 40 thick, and its children split the 50 by weight.
            double thickness = rowWeight * scale / side;
            double position = 0;
            for (int k = i; k < end; k++) {
                double length = thickness == 0 ? 0 : children.get(k).getWeight() * scale / thickness;
                // If the space is wider than tall, the row becomes a vertical strip at the left;
                // otherwise it is a horizontal strip at the top, and the space shrinks by that
                // strip.
                if (w >= h) {
                    children.get(k).bounds.setRect(x, y + position, thickness, length);
                } else {
                    children.get(k).bounds.setRect(x + position, y, length, thickness);
                }
                position += length;
            }
            if (w >= h) {
                x += thickness;
                w -= thickness;
            } else {
                y += thickness;
                h -= thickness;
            }
            total -= rowWeight;
            i = end;
        }
        for (AbstractTreeMapNode child : children) {
            layout(child);
        }
    }

    private static double worstAspect(List<AbstractTreeMapNode> nodes, int from, int to, double rowArea, double side,
            double scale) {
        double worst = 0;
        for (int k = from; k < to; k++) {
            double area = nodes.get(k).getWeight() * scale;
            if (area > 0) {
                // A child of area a in a row of area A along side s is A / s by a * s / A, so its
                // ratio is s²a / A² or the inverse, whichever is at least 1; zero-area children
                // are skipped.
                worst = Math.max(worst, Math.max(side * side * area / (rowArea * rowArea), rowArea * rowArea / (side * side * area)));
            }
        }
        return worst;
    }
}
