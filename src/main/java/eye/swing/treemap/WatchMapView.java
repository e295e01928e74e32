package eye.swing.treemap;

import eye.page.stock.WatchMapVodel;

import java.awt.Color;

/** the watched tickers of a page */
@SuppressWarnings("serial")
public class WatchMapView extends TickerMapView<WatchMapVodel> {

	@Override
	protected TickerTreeMapModel createModel() {
		return new WatchTreeMapModel(this);
	}

	/** the map colour of the ticker with this row id, null if it has no score */
	public Color getTableRowColor(Integer id) {
		Object score = getSource().getValueById(id, "score");
		return score instanceof Number ? getColor(((Number) score).doubleValue()) : null;
	}

	public String toPrettyString() {
		return toString();
	}
}
