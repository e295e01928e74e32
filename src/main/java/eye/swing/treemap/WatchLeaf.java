package eye.swing.treemap;

/** a ticker of a watch map */
public class WatchLeaf extends TickerTreeMapModel.Leaf {
	/**
	 * Only a WatchTreeMapModel may hold a watch leaf; the leaf adds nothing else.
	 */
	public WatchLeaf(WatchTreeMapModel model, int leafIndex) {
		super(model, leafIndex);
	}
}
