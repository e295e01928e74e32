/*
 * Shows the backtest dialog, which lists the page's trading rules and a date range, and starts the
 * backtest through the owning BacktestView. createContent builds the panel and checks
 * S.root.shouldStart. It then copies the chart's data range into the view's dialogRange. The
 * backtest either runs at once or waits for the user to press Run. run() copies the dialog range
 * back into the chart range and calls view.callBacktest; the started flag stops a second start.
 * Cancelling the dialog, directly or through "Run in Background", cancels the view's backtest
 * first.
 */
package eye.swing.stock;

import com.jidesoft.dialog.ButtonPanel;

import eye.client.service.wizard.TipRotatorPanel;
import eye.client.service.wizard.TipRotatorService;
import eye.client.yaml.HasAccountDataService;
import eye.page.stock.BacktestVodel;
import eye.page.stock.EyeRef;
import eye.page.stock.FilterPage;
import eye.page.stock.RefVodel;
import eye.page.stock.TradingRulesVodel;
import eye.service.ServiceEnv;
import eye.service.ServiceUtil;
import eye.swing.ColorService;
import eye.swing.EyeButton;
import eye.swing.EyeDialog;
import eye.swing.LazyAction;
import eye.swing.S;
import eye.swing.SwingRenderingService;
import eye.swing.common.DateRangeView;
import eye.swing.widget.EyePanel;
import eye.swing.widget.MigPanel;
import eye.transfer.EyeRecord;
import eye.util.NumberUtil;
import eye.util.swing.EyeLabel;
import eye.util.swing.EyeTitledBorder;
import eye.util.swing.ImageUtil;
import eye.vodel.common.DateRangeVodel;
import eye.vodel.page.Env;

import java.awt.Cursor;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;

import javax.swing.JComponent;
import javax.swing.JLabel;

import net.miginfocom.layout.CC;

/**
 *  Pops up a message while the backtest is running.
 */
public class BacktestDialog extends EyeDialog {

	public BacktestView view;
	/**
	 * Set by the first run(); later calls to run() only report that a backtest is already running.
	 * It also decides whether the tips panel is visible when the content is built.
	 */
	boolean started;
	JLabel loading;
	/**
	 * The chart's own range; dialogRange is the editable copy shown in the dialog and is copied
	 * back into this range when the backtest runs.
	 */
	DateRangeVodel dateRange;
	/**
	 * When false, the dialog waits for Run even if the chart is already rendered; the toolbar
	 * button path calls startBacktest(false).
	 */
	public boolean autoRun = true;
	private TipRotatorPanel tips;
	
	public BacktestDialog(BacktestView view) {
		this.view = view;
	}

	@Override
	public void callCancel() {
		// Cancels the view's server request and worker before the dialog itself closes.
		view.cancel();
		super.callCancel();
	}
	
	@Override
	public void cleanup() {
		super.cleanup();
	}

	/** 
	 * Hides the run button.
	 */
	public void updateRunButton() {
		// Called whenever a run starts or starts automatically, so the dialog never offers a
		// second start.
		okButton.setVisible(false);
	}
	
	@Override
	protected void addMoreButtons(ButtonPanel panel) {
		// Only screener pages get the background option.
		if (!view.isScreener)
			return;
		panel.addButton(new EyeButton("Run in Background") {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Closes the dialog and cancels the foreground run before the background request
				// is built.
				BacktestDialog.this.callCancel();
				new LazyAction() {
					@Override
					public void run() {
						// A fresh request record is built; when the dialog range exists, its begin
						// and end dates are written into the record, so the background run uses
						// the range the user picked.
						EyeRecord r = ((HasAccountDataService) Env.getDataService()).createBacktestUpdateRecord();
						if (dialogRange != null) {
							r.set("backtestBegin", dialogRange.getBeginDate());
							r.set("backtestEnd", dialogRange.getEndDate());
						}
						
						// runInBackground asserts backtestRequest is non-null, so it must be set
						// before that call.
						view.backtestRequest = r;
						view.runInBackground("Run Backtest in background");
					}				};
			}
		}.asRaised(), "HELP");
	}
	
	/**
	 * Taken from the view's vodel; the assert in createContent expects it unset when content is
	 * built, so content is built once per dialog instance.
	 */
	DateRangeVodel dialogRange;
	@Override
	protected JComponent createContent() {
		setTitle("Backtest");
		loading = new JLabel(ImageUtil.getIcon("lib/images/loading.gif"));		
		MigPanel p = new MigPanel();
		// The first MigPanel is replaced at once; cur and p both end up as the fixed 700x400
		// filling panel.
		cur = p = new MigPanel(MigPanel.layoutLC().height("400px").width("700px").fill());
		p.setUI(ColorService.editorUI.copy());
		p.north(loading);
		if (view.isScreener)
			p.north(new EyeLabel().text("<HTML> <b> WARNING: </b> Backtesting can be slow. Use the <b>Run in background </b> option if you want to continue working while waiting for your backtest."));
		else
			p.north(new EyeLabel().text("<HTML> <b> WARNING: </b> Backtesting can be slow. Feel free to open another copy of Equities Lab,  check your mail, chat with friends, browse the web while you wait. <br/> <br/> P.S. because this is a homework, we saved your work in progress."));			
		addReport(p);
		
		BacktestVodel bv = view.vodel;
		// When the root refuses to start, one of three messages is reported: the page's validation
		// error, a clash with an update being prepared, or a generic retry message. The dialog is
		// then cleaned up and no content is returned.
		if (!S.root.shouldStart(true)) {
			String validate = Env.getPage().validate();
			if (validate != null)
				ServiceEnv.report(validate);
			else {
				if (S.root.isPreparingUpdate())
					ServiceEnv.report("two backtests/updates started at once, try again");
				else
					ServiceEnv.report("Sorry, your backtest couldn't be started yet, try again");		
			}
			cleanup();
			return null;
		}
		
		try {
			dateRange = view.vodel.chart.range;
			
			assert dialogRange == null;
			
			dialogRange = view.vodel.dialogRange;
			dialogRange.clearWidget();
			// The editable range starts from the chart range's dataLow and dataHigh values.
			dialogRange.setValue(dateRange.dataLow.getValue(), dateRange.dataHigh.getValue(), false);
			// Runs at once when the chart is rendered and autoRun is set, or when the range is
			// read-only. Otherwise the button becomes Run, the spinner hides and the root's
			// preparing flag is released, so the user can start later.
			if ((bv.chart.isRendered() && autoRun) || dateRange.isReadOnly()) {
				updateRunButton();
				dialogRange.setReadOnly(true);
				run();
			} else {
				dialogRange.setReadOnly(false);
				okButton.setText("Run");
				loading.setVisible(false);
				S.root.setPreparingUpdate(false);
			}
			// This local view shadows the field; it is the date range widget, docked south under
			// the chart range's label.
			DateRangeView view = (DateRangeView) SwingRenderingService.get().ensureWidget(dialogRange);
			p.add(new EyePanel(view, dateRange.getLabel()), new CC().dockSouth());
			tips = new TipRotatorPanel();
			// Hidden until a run has started; run() also schedules showing it 100 ms later.
			tips.setVisible(started);
			p.add(tips, new CC().growX().gapBefore("2").gapAfter("2"));
		} catch (Throwable t) {
			ServiceEnv.report(t);
			S.root.setPreparingUpdate(false);
		}
		return p;
	}

	@Override
	protected boolean run() {
		// The editor is cleared and the preparing flag is set even on the repeat path below.
		S.setEditor(null);
		S.root.setPreparingUpdate(true);
		if (!started) {
			loading.setVisible(true);
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

			// Writes the user's chosen range into the chart range before the view builds its
			// request.
			if (dialogRange != null)
				dateRange.replaceDataRange(dialogRange);

			view.callBacktest();
			started = true;
			updateRunButton();
			// The tips appear after 100 ms only if the dialog is still showing and the
			// TipRotatorService is ready.
			new LazyAction(100) {
				@Override
				public void run() {
					if (isShowing() && ServiceUtil.isReady(TipRotatorService.class))
						tips.setVisible(true);
				}
			};
		} else {
			ServiceEnv.report("You already have a backtest running. Try again soon");
			// Returns true on the repeat path and false after starting a run.
			return true;
		}
		
		return false;
	}

	private void addReport(MigPanel p) {
		// A 3x2 grid filled in order: rebalance, stop loss, trading model, stop gain, max holdings
		// (or a blank cell), trading cost.
		EyePanel ep = new EyePanel(new GridLayout(3, 2));
		ep.setBorder(new EyeTitledBorder("Trading Rules"));
		p.addLine(ep);
		
		TradingRulesVodel tr = ((FilterPage)Env.getPage()).trading;
		
		emitBox(tr.rebalance, "Custom Rebalance", ep);
		emitBox(tr.stopLoss, "No Stop Loss", ep);
		emitBox(tr.tradingModel, "No Trading Model", ep);
		
		emitBox(tr.stopGain, "No Stop Gain", ep);
		// Max holdings is shown only when it is set and positive; otherwise an empty label keeps
		// the six grid cells aligned.
		if (tr.maxHoldings.getValue() != null && tr.maxHoldings.getValue() > 0)
			ep.add(new JLabel("Max Holdings:" + tr.maxHoldings.getValue()));
		else
			ep.add(new JLabel());
		JLabel l = new JLabel();
		Double value = tr.tradingCost.getValue();
		// A null or zero cost shows "No Trading Costs"; any other value is shown through
		// NumberUtil.formatAsPercent.
		if (value == null || value == 0)			
			l.setText("No Trading Costs");
		else
			l.setText("Trading costs:" + NumberUtil.formatAsPercent(value));
		
		ep.add(l);
	}

	private void emitBox(final RefVodel rule, String string, EyePanel ep) {
		String title, tip;
		
		EyeRef value = rule.getValue();
		
		// An empty rule shows the fallback text, with the rule's instructions as the tooltip; a
		// set rule shows its label, with its pretty description as an HTML tooltip.
		if (rule.isEmpty()) {
			title = string;
			tip = rule.getInstructions();
		} else {
			title = value.getLabel();
			tip = "<HTML>" + value.getPrettyDescription();
		}
		JLabel label = new JLabel(title);
		label.setToolTipText(tip);
		ep.add(label);
	}

}
