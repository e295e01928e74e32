/*
 * Runs a backtest for the current page and shows its results. startBacktest cancels any running
 * backtest and opens a BacktestDialog, whose run() calls callBacktest. callBacktest runs a
 * ServerWorker that builds a request, asks the data service for the backtest and validates the
 * response. When the worker finishes, populateBacktest shows the chart and positions docks,
 * reports completion and fills the page fields. Two server messages meaning the query is slow
 * become an offer to run in the background, where runInBackground queues the request with
 * ClientBacktestService. The request, response, worker and dialog fields are shared across these
 * paths, and dialog cleanup is deferred to a later event.
 */
package eye.swing.stock;

import com.jidesoft.dialog.ButtonPanel;

import eye.client.yaml.HasAccountDataService;
import eye.page.stock.BackChartView;
import eye.page.stock.BacktestVodel;
import eye.page.stock.FilterPage;
import eye.page.stock.PickFilterPage;
import eye.service.ServiceEnv;
import eye.swing.AbstractView;
import eye.swing.EyeButton;
import eye.swing.EyeDialog;
import eye.swing.EyeDock;
import eye.swing.LazyAction;
import eye.swing.S;
import eye.swing.ServerWorker;
import eye.swing.Styles;
import eye.swing.SwingRenderingService;
import eye.swing.treemap.BackMapView;
import eye.swing.widget.MigPanel;
import eye.transfer.EyeRecord;
import eye.util.DateUtil;
import eye.util.FileUtil;
import eye.util.Interupt;
import eye.util.swing.ImageUtil;
import eye.vodel.backtest.ClientBacktestService;
import eye.vodel.page.Env;
import eye.vodel.school.HomeworkFilterPage;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.util.Date;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import net.miginfocom.layout.CC;

/**
 * Displays a spinner and position, while waiting for backtest to complete.
 */
public class BacktestView extends AbstractView<BacktestVodel> {

	public EyeDock chartDock;
	public BackChartView chart;
	private BackMapView map;
	protected EyeButton button;
	BacktestDialog dialog;
	private ServerWorker worker;
	/**
	 * Set by each startBacktest; the background options dialog shows it as the start time and
	 * stores it in the request.
	 */
	Date lastStarted;
	EyeDock positionsDock;
	private EyeDialog options;
	/**
	 * Set in display(): true for PickFilterPage pages that are not HomeworkFilterPage. It enables
	 * the background choices here and in the dialog.
	 */
	public boolean isScreener;
	/**
	 * Built inside the worker or by the dialog's Run in Background button; runInBackground needs
	 * it.
	 */
	EyeRecord backtestRequest;
	EyeRecord backtestResponse;

	/**
	 * Opens the backtest dialog with auto-run enabled.
	 */
	public void backtestUpdate() {
		// Deferred through LazyAction; autoRun true means the dialog starts at once if the chart
		// is already rendered.
		new LazyAction() {
			@Override
			public void run() {
				startBacktest(true);
			};
		};
	}

	public void callBacktest() {
		if (chart != null)
			chart.setOutOfDate(true);

		// Clears both records so nothing from a previous run is reused; done() populates whatever
		// backtestResponse holds when the worker finishes.
		backtestRequest = backtestResponse = null;
		worker = new ServerWorker() {
			@Override
			public void doCleanup() {
				super.doCleanup();
				// Each worker cleanup also schedules disposal of the current dialog.
				clearDialog();
			}

			@Override
			protected void doInBackground() {
				try {
					HasAccountDataService r = (HasAccountDataService) Env.getDataService();
					backtestRequest = r.createBacktestUpdateRecord();
					backtestResponse = r.requestBacktest(backtestRequest);
					vodel.validate(backtestResponse);
				} catch (RuntimeException t) {
					// unwrap to the innermost runtime exception
					while (t.getCause() instanceof RuntimeException)
						t = (RuntimeException) t.getCause();
					// Two server messages are treated as slow-query signals: one containing
					// "eq_ask_again", and one exact background-run message. Each schedules its UI
					// on a later event and throws Interupt instead of the original exception. Any
					// other exception is rethrown as the innermost RuntimeException.
					if (t.getMessage() != null) {
						final String msg = t.getMessage();
						if (msg.contains("eq_ask_again")) {
							new LazyAction() {
								@Override
								public void run() {
									if (isScreener) {
										// In the screener case the server's message is appended to
										// the offer text.
										runInBackground("<HTML>Each panel takes an average of 30 seconds." +
												"   Would you like to run your screener in the background?" + msg);
									} else
										ServiceEnv.report("Your backtest was taking too long, so it's now being prepared for on our server. Try again in a few minutes" + msg);
								}
							};
							throw new Interupt();
						} else if ("Your query is now being run in the background. Try back in 10 minutes to see if it is finished."
								.equals(t.getMessage())) {
							new LazyAction() {
								public void run() {
									if (isScreener) {
										runInBackground("<html>Your backtest is taking a while to run. Would you like to run it in the background?");
									} else
									ServiceEnv.report("Your backtest was taking too long, so it's now being prepared for on our server. Try again in a few minutes");
								}
							};
							throw new Interupt();
						}
					}
					throw t;
				}
			}

			@Override
			protected void done() {
				populateBacktest(backtestResponse);
			}
		};

		S.root.doWaitingForServer(worker);
	}

	/**
	 * Cancels the server backtest first, then the local worker if one exists; startBacktest and
	 * runInBackground both call this before starting anything new.
	 */
	public void cancel() {
		((HasAccountDataService)Env.getDataService()).cancelBacktest();

		if (worker != null) {
			worker.cancel();
		}
	}

	public EyeButton createBacktestButton() {
		button = new EyeButton() {
			@Override
			public void actionPerformed(ActionEvent e) {
				startBacktest(false);
			}
		};
		ImageIcon icon = ImageUtil.getScaledIcon("backtest.png", 20, 20);
		button.setIcon(icon);
		button.setToolTipText("Backtest");
		return button;
	}

	public void createBacktestWidgets() {
		FilterPage fp = (FilterPage) Env.getPage();
		// On the first display the chart widget and its dock are built; the positions dock is
		// added on a later event.
		chart = (BackChartView) SwingRenderingService.get().renderVodel(fp.backtest.chart);
		chart.backtest = this;

		chartDock = S.docker.south("Backtest", "backtest.png", chart);
		assert chart.getDock() != null;

		new LazyAction() {
			public void run() {
				// The callback renders vodel.map only when the Positions dock first needs content,
				// then sets it as that dock's content pane.
				positionsDock = S.docker.south("Positions",
						"table-heatmap-icon", () -> {		 // lazy loaded
							map = (BackMapView) render(vodel.map);
							positionsDock.setContentPane(map);
						});
			}
		};
	}

	@Override
	public void display() {
		isScreener = Env.getPage() instanceof PickFilterPage && !(Env.getPage() instanceof HomeworkFilterPage);
	}

	/** will replace existing data */
	public void displayBacktest() {
		try {
			clearDialog();

			assert SwingUtilities.isEventDispatchThread();

			// The first call builds the widgets; later calls fetch the chart widget again from the
			// page's backtest vodel and make the three frames available again.
			if (chart == null) {
				createBacktestWidgets();
			} else {
				chart = (BackChartView) ((FilterPage) Env.getPage()).backtest.chart
						.getWidget();
				chart.backtest = this;
				chart.setOutOfDate(true);
				S.docker.mgr.setFrameAvailable("Backtest");
				S.docker.mgr.setFrameAvailable("Backtest Table");
				S.docker.mgr.setFrameAvailable("Positions");
			}
			// Also resets the root cursor to the default, undoing the wait cursor set when the
			// dialog started the run.
			setOutOfDate(false);

			new LazyAction() {
				@Override
				public void run() {
					if (!S.docker.isShowing(EyeDock.Type.Backtest))
						S.docker.showFrame("Backtest");
				}
			};
		} finally {
			// in case we canceled
			if (button != null)
				button.setSelected(false);
		}
	}

	public boolean isPresent() {
		return chartDock != null;
	}

	public void populateBacktest(EyeRecord data) {
		// Order matters: the docks are shown and the finish is reported before the page fields are
		// filled from the response.
		assert SwingUtilities.isEventDispatchThread();

		displayBacktest();
		onBacktaskFinish();

		((HasAccountDataService)Env.getDataService()).populateFields(data);
	}

	/** Offers to run the backtest in the background. */
	public void runInBackground(final String message) {
		// With assertions off, a null request is replaced below by a fresh record.
		assert backtestRequest != null;
		
		// Stops the foreground request before the options are offered.
		cancel();
		
		if (backtestRequest == null) { 
			backtestRequest = ((HasAccountDataService)Env.getDataService()).createBacktestUpdateRecord();
		}
		
		options = new EyeDialog() {
			JTextField backtestLabel;
			JCheckBox sendEmail;
			@Override
			protected void addMoreButtons(ButtonPanel button) {
				button.add(new EyeButton("Keep Waiting") {
					{
						asRaised();
					}
					@Override
					public void actionPerformed(ActionEvent e) {
						// Keep Waiting closes the options and calls callBacktest again, which
						// builds a new request from scratch.
						options.callCancel();
						callBacktest();
					}
				});
			}
			
			@Override
			protected JComponent createContent() {
				setTitle("Background Backtest");
			
				MigPanel p = new MigPanel();
				JLabel m = new JLabel(message);
				m.setFont(Styles.Fonts.h3);
				p.addLine(m);
				
				// Set by startBacktest; the label below formats it with DateUtil.taskFormat.
				assert lastStarted != null;
				
				p.addLine(new JLabel("Started at " + DateUtil.taskFormat.format(lastStarted)));
				// The default label is the page's simple label, sanitized as a filename; the
				// tooltip states that there is one running backtest per label.
				backtestLabel = p.addTextField("Backtest label", FileUtil.sanitizeFilename(Env.getPage().getSimpleLabel()), "<HTML>You may only have one running backtest for each label. <br>Change the label if you don't want to replace a previous backtest.");
				backtestLabel.selectAll();
				sendEmail = new JCheckBox("Send Email when complete?");
				p.add(sendEmail, new CC().newline());
				return p;
			}
			@Override
			protected boolean run() {
				// OK copies the label, start time and email choice into the request, queues it
				// with ClientBacktestService and returns true.
				backtestRequest.setLabel(backtestLabel.getText());
				backtestRequest.set("date-started", lastStarted);
				backtestRequest.set("ui-backtest-email", sendEmail.isSelected());
				ClientBacktestService.get().addTask(backtestRequest);
				return true;
			}
		};
		options.display();
	}

	/** the chart may not have been created yet */
	public void setOutOfDate(boolean b) {
		// Only acts once the chart dock exists; the map stays null until the Positions dock is
		// first opened, so it is checked separately.
		if (isPresent()) {
			chart.setOutOfDate(b);
			if (map != null)
				map.setOutOfDate(b);
		}
		if (!b)
			S.root.setCursor(Cursor.getDefaultCursor());
	}
	
	protected void clearDialog() {
		assert SwingUtilities.isEventDispatchThread(); 
		if (dialog != null)	{
			// Cleanup is deferred to a later event; it cleans the dialog held now, and clears the
			// field only if no newer dialog has replaced it meanwhile.
			final BacktestDialog old = dialog;
			new LazyAction() {
				@Override
				public void run() {
					old.cleanup();
					if (dialog == old) {
						dialog = null;
					}				};
			};
			
		}
	}


	/** default is a simple report */
	protected void onBacktaskFinish() {
		// The default only reports; subclasses may override it.
		report("Backtest finished");
	}

	/**
	 * Hook, empty by default, called just before each new dialog is created.
	 */
	protected void onShowDialog() {	}
	
	/**
	 * Cancels any previous run, records the start time, calls the hook, then replaces the dialog
	 * field. A pending clearDialog still cleans up the old dialog but nulls the field only if it
	 * holds that old dialog.
	 */
	protected final void startBacktest(boolean autoRun) {
		cancel();
		lastStarted = new Date();
		onShowDialog();
		dialog = new BacktestDialog(this);
		dialog.autoRun = autoRun;
		dialog.display();
	}
}
