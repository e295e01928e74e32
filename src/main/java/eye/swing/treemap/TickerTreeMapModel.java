package eye.swing.treemap;

import com.daltevex.treemap.AbstractTreeMapNode;
import com.daltevex.treemap.TreeMapModel;

import eye.transfer.EyeTableModel;

import java.awt.Color;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The tickers of a map view as a treemap: one group per value of the column the vodel sorts by,
 * in table order, holding one leaf per row. A leaf is as large as the ticker's market cap (1
 * when it has none) and coloured by its score.
 */
public class TickerTreeMapModel implements TreeMapModel {
	final TickerMapView<?> view;
	private AbstractTreeMapNode root;

	public TickerTreeMapModel(TickerMapView<?> view) {
		this.view = view;
	}

	@Override
	public AbstractTreeMapNode getRoot() {
		return root;
	}

	/** rebuilds the tree from the view's table */
	public void update() {
		EyeTableModel source = view.getSource();
		// The new tree is built apart and becomes the root only once complete.
		AbstractTreeMapNode newRoot = new AbstractTreeMapNode(null) {
		};
		if (source.getTable() != null) {
			// Without a sort column every row falls into a single group, keyed null and named
			// "null".
			int groupCol = view.getVodel().getSortBy() == null ? -1 : source.findColumn(view.getVodel().getSortBy());
			// Groups keep the order of their first row; rows with the same value share a group
			// even when not adjacent.
			Map<Object, AbstractTreeMapNode> groups = new LinkedHashMap<>();
			for (int row = 0; row < source.getRowCount(); row++) {
				Object key = groupCol < 0 ? null : source.getValueAt(row, groupCol);
				AbstractTreeMapNode group = groups.get(key);
				if (group == null) {
					group = new AbstractTreeMapNode(String.valueOf(key)) {
					};
					groups.put(key, group);
					newRoot.add(group);
				}
				group.add(createLeafNode(row));
			}
		}
		root = newRoot;
	}

	protected AbstractTreeMapNode createLeafNode(int leafIndex) {
		return new Leaf(this, leafIndex);
	}

	/** one ticker, the row of the view's table */
	public static class Leaf extends AbstractTreeMapNode {
		public final int row;
		private final TickerTreeMapModel model;

		public Leaf(TickerTreeMapModel model, int row) {
			// Named by the row's Ticker value.
			super(String.valueOf(model.view.getSource().getValueAt(row, "Ticker")));
			this.model = model;
			this.row = row;
		}

		@Override
		public double getWeight() {
			EyeTableModel source = model.view.getSource();
			double cap = source.containsColumn("MarketCap") ? source.getDoubleAt(row, source.findColumn("MarketCap")) : Double.NaN;
			// A cap of zero, a negative one or NaN (no MarketCap column) weighs 1.
			return cap > 0 ? cap : 1;
		}

		@Override
		public Color getColor() {
			double score = model.view.getSource().getDoubleAt(row, model.view.scoreCol);
			// A missing score is drawn grey.
			return Double.isNaN(score) ? Color.gray : model.view.getColor(score);
		}
	}
}
