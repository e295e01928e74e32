/*
 * Tree map model for watch views that builds WatchLeaf leaves and throws Interupt instead once the
 * view's vodel has been killed.
 */
package eye.swing.treemap;

import com.daltevex.treemap.AbstractTreeMapNode;

import eye.util.Interupt;

public class WatchTreeMapModel extends TickerTreeMapModel {
	final WatchMapView view;

	public WatchTreeMapModel(WatchMapView watchMapView) {
		super(watchMapView);
		view = watchMapView;
	}
	
	@Override
	protected AbstractTreeMapNode createLeafNode(int leafIndex) {
		if (view.getVodel().killed) {
			throw new Interupt("Timing problem, " + view.toPrettyString() + " is dead");
		}
		return new WatchLeaf(this, leafIndex);
	}

}
