package eye.swing.pick;

import eye.page.stock.HoldingPage;
import eye.swing.EyeDock;
import eye.swing.stock.HasAccountView;

/** view of the home page: the navigation tree and the background backtests */
public class HoldingView extends HasAccountView<HoldingPage> {

	public EyeDock backtestListDock;

	@Override
	protected void doNullifyFields() {
		super.doNullifyFields();
		backtestListDock = null;
	}

	@Override
	protected void doRenderWithData() {
		super.doRenderWithData();
		// Created only once the page's data has arrived; doNullifyFields clears it so the next
		// render makes a new one.
		backtestListDock = BacktestListView.createDock();
	}
}
