package eye.swing.treemap;

import eye.page.stock.BackMapVodel;

/** the tickers traded by a backtest; greyed out while the backtest is out of date */
@SuppressWarnings("serial")
public class BackMapView extends TickerMapView<BackMapVodel> {
	public void setOutOfDate(boolean outOfDate) {
		// A disabled treemap is drawn greyed out; the repaint shows the change at once.
		treeMap.setEnabled(!outOfDate);
		treeMap.repaint();
	}
}
