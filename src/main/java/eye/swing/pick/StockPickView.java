/*
 * Arranges a trading model's picks as an overview dock at the top and a results dock at the
 * bottom. Both docks are created before the data arrives, and the overview is filled from the
 * summary once the data is there.
 */
package eye.swing.pick;

import eye.page.stock.StockPickPage;
import eye.swing.EyeDock;
import eye.swing.S;
import eye.swing.stock.HasAccountView;
import eye.swing.strack.EyeToolBar;

/** view of the picks a trading model made: the overview and the picked stocks */
public class StockPickView extends HasAccountView<StockPickPage> {

	public EyeDock overview;
	public EyeDock resultDock;

	@Override
	public void customizeToolBar(EyeToolBar toolBar) {
		// super.customizeToolBar is not called, so only Refresh and Save are added.
		toolBar.add(createRefreshButton());
		toolBar.add(createSaveButton());
	}

	@Override
	protected void doNullifyFields() {
		super.doNullifyFields();
		overview = null;
		resultDock = null;
	}

	@Override
	protected void doRenderBeforeData() {
		super.doRenderBeforeData();
		overview = S.docker.north("Overview", "lib/images/Overview.png");
		resultDock = S.docker.south("Results", "table-heatmap-icon",
				() -> resultDock.setContentPane(ensureWidget(vodel.tickers)));
	}

	@Override
	protected void doRenderWithData() {
		super.doRenderWithData();
		overview.setContentPane(renderChild(vodel.summary));
	}
}
