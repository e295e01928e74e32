package eye.vodel.common.screen.controltree;

import javax.swing.tree.DefaultMutableTreeNode;

/** A node of a control tree; the style tells what kind of entry it is. */
public class ControlNode extends DefaultMutableTreeNode {

    public ControlTreeVodel.Style style;

    /**
     * Also what toString returns, so it is the text a JTree shows for the node.
     */
    private String name;
    private String description;

    public ControlNode() {
    }

    public ControlNode(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public String getName() {
        return name;
    }

    /** what the tree shows of the node when pointed at */
    public String getToolTip() {
        // Same as the description; null when none was set.
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        // Null for a node made with the no-arg constructor until setName is called.
        return name;
    }
}
