/*
 * Adds a south Results dock showing the page's tickers and passes the out-of-date flag on to it.
 */
package eye.swing.strack;

import eye.page.stock.TradingModelPage;
import eye.swing.S;
import eye.swing.stock.DataEditorView;

/**
 * Editor view of a trading model page.
 */
public class TradingModelView extends DataEditorView<TradingModelPage> {

	@Override
	protected void setOutOfDate(boolean value) {
		// Before doRenderBeforeData creates the dock, the flag is dropped.
		if (resultDock != null)
			resultDock.setOutOfDate(value);
	}

	@Override
	protected void doRenderBeforeData() {
		super.doRenderBeforeData();
		resultDock = S.docker.south("Results", "table-heatmap-icon",
				() -> resultDock.setContentPane(ensureWidget(vodel.tickers)));
	}
}
