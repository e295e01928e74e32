package com.daltevex.treemap;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

/**
 * A node of a treemap. A branch weighs what its children weigh together; a leaf gives its own
 * weight and colour. TreeMap lays the node out into bounds.
 */
public abstract class AbstractTreeMapNode {
    private final List<AbstractTreeMapNode> children = new ArrayList<AbstractTreeMapNode>();
    private final String label;
    /**
     * Set by TreeMap on every paint and read by getLeafAt. It is empty until the first paint.
     */
    final Rectangle2D.Double bounds = new Rectangle2D.Double();

    protected AbstractTreeMapNode(String label) {
        this.label = label;
    }

    public void add(AbstractTreeMapNode child) {
        children.add(child);
    }

    public List<AbstractTreeMapNode> getChildren() {
        return children;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Summed again over the subtree on every call. A node without children that does not override
     * this weighs 0 and gets no area.
     */
    public double getWeight() {
        double weight = 0;
        for (AbstractTreeMapNode child : children) {
            weight += child.getWeight();
        }
        return weight;
    }

    /** the fill of a leaf; null for none */
    public Color getColor() {
        return null;
    }
}
