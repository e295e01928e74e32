package eye.vodel.common.screen.controltree;

import eye.vodel.Vodel;

import java.awt.datatransfer.DataFlavor;

import javax.swing.tree.DefaultTreeModel;

/** A tree of controls (properties, operators, saved records) the user can pick or drag from. */
public class ControlTreeVodel extends Vodel {

    public enum Style {
        op, property
    }

    /** Flavor of dragged control nodes; set by Env when a page's env is made. */
    public static DataFlavor flavor;

    /**
     * root is the model's root; replacing either field alone leaves them out of step.
     */
    public ControlNode root = new ControlNode();
    /** The tree model over root that views show. */
    public DefaultTreeModel source = new DefaultTreeModel(root);
}
