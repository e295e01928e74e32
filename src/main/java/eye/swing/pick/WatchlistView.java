package eye.swing.pick;

import eye.page.stock.WatchlistPage;
import eye.swing.EyeDock;
import eye.swing.S;
import eye.swing.stock.EditorView;

/** view of a watchlist page: the editor of the plotted variables and the watched stocks */
public class WatchlistView extends EditorView<WatchlistPage> {

	public EyeDock resultDock;

	@Override
	protected void doNullifyFields() {
		super.doNullifyFields();
		resultDock = null;
	}

	@Override
	protected void doRenderBeforeData() {
		super.doRenderBeforeData();
		// The results are rendered only when the dock calls back; the lambda reads resultDock
		// after it is assigned.
		resultDock = S.docker.south("Results", "table-heatmap-icon",
				() -> resultDock.setContentPane(ensureWidget(vodel.tickers)));
	}
}
