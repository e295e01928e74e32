/*
 * Lays out a stock screener across docks. A results dock at the bottom is created before the data
 * arrives. Once the data is there, the backtest and a panel of trading-rule editors are added, and
 * the toolbar gets backtest and publish buttons. doNullifyFields clears each field that the render
 * steps set.
 */
package eye.swing.pick;

import eye.page.stock.PickFilterPage;
import eye.page.stock.TradingRulesVodel;
import eye.swing.EyeButton;
import eye.swing.EyeDock;
import eye.swing.S;
import eye.swing.stock.BacktestView;
import eye.swing.stock.DataEditorView;
import eye.swing.stock.EditorPublisher;
import eye.swing.strack.EyeToolBar;
import eye.swing.widget.MigPanel;
import eye.util.swing.ImageUtil;
import eye.vodel.Vodel;

import java.awt.Component;
import java.awt.event.ActionEvent;

/** view of a stock screener: editor, results, trading rules and backtest */
public class PickFilterView<P extends PickFilterPage> extends DataEditorView<P> {

	public BacktestView backtest;
	public EyeDock tradingDock;

	public EyeButton createBacktestButton() {
		return backtest.createBacktestButton();
	}

	@Override
	public void customizeToolBar(EyeToolBar toolBar) {
		super.customizeToolBar(toolBar);
		// createBacktestButton reads backtest, which createScaffold sets during doRenderWithData.
		toolBar.add(createBacktestButton());
		toolBar.add(createPublishButton());
	}

	@Override
	public void afterWizard() {
		super.afterWizard();
		// a page opened with a backtest in hand (a launched background backtest) skips its first
		// update (FilterPage.doFirstUpdate) and shows the backtest, even before its record has
		// loaded into the chart
		if (vodel.hasBacktest())
			backtest.displayBacktest();
	}

	/** brings the results up to date */
	public void refreshResults() {
		updatePage(true);
	}

	@Override
	protected void setOutOfDate(boolean value) {
		// Either part can be null before rendering or after doNullifyFields, so each one is
		// checked.
		if (resultDock != null)
			resultDock.setOutOfDate(value);
		if (backtest != null)
			backtest.setOutOfDate(value);
	}

	protected Component createPublishButton() {
		EyeButton publish = new EyeButton() {
			@Override
			public void actionPerformed(ActionEvent e) {
				new EditorPublisher().export(PickFilterView.this);
			}
		};
		publish.setIcon(ImageUtil.getScaledIcon("publish.png", 20, 20));
		publish.setToolTipText("Publish");
		return publish;
	}

	/** the backtest */
	protected void createScaffold() {
		// render returns a plain component, and this cast needs vodel.backtest to be rendered as a
		// BacktestView.
		backtest = (BacktestView) render(vodel.backtest);
	}

	@Override
	protected void doRenderWithData() {
		super.doRenderWithData();
		createScaffold();
		MigPanel rules = new MigPanel();
		TradingRulesVodel trading = vodel.trading;
		// The rules appear one per line in this fixed order.
		for (Vodel rule : new Vodel[] { trading.rebalance, trading.stopLoss, trading.stopGain,
				trading.tradingModel, trading.maxHoldings, trading.tradingCost })
			rules.addLine(render(rule));
		tradingDock = S.docker.north("Trading Rules", null, rules);
	}

	@Override
	protected void doNullifyFields() {
		super.doNullifyFields();
		backtest = null;
		tradingDock = null;
	}

	@Override
	protected void doRenderBeforeData() {
		super.doRenderBeforeData();
		// The content comes from a callback, so the tickers widget is built only when the dock
		// asks for it; resultDock is read inside the lambda, after this assignment has finished.
		resultDock = S.docker.south("Results", "table-heatmap-icon",
				() -> resultDock.setContentPane(ensureWidget(vodel.tickers)));
	}
}
