package eye.swing.common.screen.controltree;

import eye.page.stock.ToolTreeVodel;
import eye.prop.Prop;
import eye.vodel.common.screen.controltree.ControlTreeVodel;

/**
 * Control tree of properties and operators. When a property is selected here it is also shown in
 * the CuzView set by setShowIn.
 */
public class ToolTreeView extends ControlTreeView {
	private CuzView showIn;

	public void clearSelection() {
		tree.clearSelection();
	}

	@Override
	public void display() {
		super.display();
		// Added after super.display, which creates the tree.
		tree.addTreeSelectionListener(e -> {
			// Only property nodes are passed on to the CuzView; other selections show nothing
			// there.
			if (showIn != null && getSelected() instanceof ToolTreeVodel.PropNode)
				showIn.showProp(((ToolTreeVodel.PropNode) getSelected()).prop);
		});
	}

	/** opens the first node of the given style and puts the focus in the search box */
	public void insertProp(ControlTreeVodel.Style style) {
		// If no node has the style the selection stays as it was; the focus moves either way.
		select(n -> n.style == style);
		searchBox.getTextField().requestFocusInWindow();
	}

	public void setShowIn(CuzView showIn) {
		this.showIn = showIn;
	}

	public void showProp(Prop prop) {
		// Properties are matched by identity, not equals.
		select(n -> n instanceof ToolTreeVodel.PropNode && ((ToolTreeVodel.PropNode) n).prop == prop);
	}
}
