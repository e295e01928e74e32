package eye.swing.term;

import eye.swing.AbstractView;
import eye.vodel.term.RootTermVodel;
import eye.vodel.term.StrategyVodel;

/**
 * The strategy's root terms, each shown in a tab of its own (see AbstractRootOpJ); the view
 * itself shows nothing.
 */
@SuppressWarnings("serial")
public class StrategyView extends AbstractView<StrategyVodel> {

	/** renders the root terms that have no tab yet */
	@Override
	public void display() {
		for (RootTermVodel root : vodel.getRootTerms()) {
			// Skips roots that already have a widget and roots marked never to be rendered.
			if (root.getWidget() == null && !root.isNeverRendered()) {
				AbstractRootOpJ.renderRoot(root);
			}
		}
	}

	/** renders every root term again, e.g. after the strategy was replaced by undo */
	public void render() {
		for (RootTermVodel root : vodel.getRootTerms()) {
			// Unlike display, this re-renders roots that already have a widget. renderRoot
			// replaces their tabs by label.
			if (!root.isNeverRendered()) {
				AbstractRootOpJ.renderRoot(root);
			}
		}
	}
}
