package eye.swing.strack;

import eye.page.stock.TradingModelPage;
import eye.swing.stock.DataEditorView;

/**
 * Editor view of a trading model page.
 */
public class TradingModelView extends DataEditorView<TradingModelPage> {

	@Override
	protected void setOutOfDate(boolean value) {
		if (resultDock != null)
			resultDock.setOutOfDate(value);
	}
}
