package eye.swing.common.screen.controltree;

import eye.page.stock.CuzVodel;
import eye.vodel.Vodel;

import javax.swing.tree.DefaultTreeModel;

/**
 * Shows the tree of a CuzVodel: the properties and variables a strategy uses.
 */
public class CuzView extends ToolTreeView {

	@Override
	protected DefaultTreeModel getModel() {
		// The tree is taken from the CuzVodel; the cast goes through Vodel because vodel is typed
		// as a ControlTreeVodel.
		return ((CuzVodel) (Vodel) vodel).getTree().source;
	}
}
