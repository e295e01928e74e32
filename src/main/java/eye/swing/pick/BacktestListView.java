/*
 * Shows background backtests in a dock frame. The view is either a table from
 * ClientBacktestService, with a status column that launches ready tasks and an added blank-named
 * delete column, or, when empty, a message with a check button. updateData fetches the table on an
 * EyeWorker and installs a freshly rendered view, or an error panel with a retry button, into the
 * HoldingView's backtest dock. The static checkForData holds the latest worker. A request made
 * while one is in progress is delayed by one second, and each worker clears the field only if it
 * is still the latest.
 */
package eye.swing.pick;

import com.jidesoft.docking.event.DockableFrameAdapter;
import com.jidesoft.docking.event.DockableFrameEvent;

import eye.service.ServiceEnv;
import eye.service.stock.BacktestService;
import eye.swing.ColorService;
import eye.swing.EyeButton;
import eye.swing.EyeDock;
import eye.swing.EyeWorker;
import eye.swing.LazyPanel;
import eye.swing.S;
import eye.swing.Sizes;
import eye.swing.common.table.TableView;
import eye.swing.table.EyeCellRenderer;
import eye.swing.widget.EyeBorderPanel;
import eye.swing.widget.MigPanel;
import eye.transfer.EyeTable;
import eye.transfer.EyeType;
import eye.util.logging.Log;
import eye.util.swing.ImageUtil;
import eye.vodel.backtest.BacktestListVodel;
import eye.vodel.backtest.ClientBacktestService;
import eye.vodel.page.Env;

import java.awt.event.ActionEvent;
import java.util.LinkedHashMap;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;

import net.miginfocom.layout.CC;

public class BacktestListView extends TableView<BacktestListVodel> {

	private static EyeWorker checkForData;

	/**
	 * Creates the north dock. Activating the frame requests a fresh list through updateData with
	 * no trigger button.
	 */
	public static EyeDock createDock() {
		final EyeDock backtestListDock = S.docker.north("Background Backtests", null);
		backtestListDock.setDefaultListener(new DockableFrameAdapter() {
			@Override
			public String toString() {
				return "updater";
			};

			@Override
			public void dockableFrameActivated(DockableFrameEvent e) {
				updateData(null);
			}

		});
		return backtestListDock;

	}

	/**
	 * Synchronized so that concurrent callers replace checkForData one at a time. A non-null
	 * trigger is disabled here and re-enabled in done only when the result is installed into a
	 * live HoldingView.
	 */
	public static synchronized void updateData(final EyeButton trigger) {
		if (trigger != null) {
			trigger.setEnabled(false);
		}
		int delay = 0;
		try {
			// A worker still in progress does not block the new request; the new one is started
			// with a 1000 ms delay instead of 0.
			if ((checkForData != null) && (checkForData.isInProgress())) {
				delay = 1000;
			}
		} catch (Throwable e) {
			ServiceEnv.report(e);
		}
		Log.config("Request Backtest List Update", "server.backtest");
		checkForData = new EyeWorker() {
			EyeTable table;

			@Override
			protected void doInBackground() {
				table = ClientBacktestService.get().getTableForBacktestList();
                // Only a non-empty table gets the blank-named Boolean column used by the delete
                // renderer and adjusted row sizes. An empty table is left as-is so that display
                // shows the empty-list message.
                if (table.getRowCount() > 0) {
                	table.addColumn(" ", EyeType.Boolean);
                	table.adjustRowSizes();
                }

			}

			@Override
			protected void done() {
				Log.config("Update backtest list", "server.backtest");
				// The result is applied only while the root is still a HoldingView that is not
				// dead. The table is set on the vodel and its widget cleared before renderChild
				// builds the dock content.
				if ((S.root instanceof HoldingView) && !S.root.isDead()) {
					HoldingView bottomView = (HoldingView) S.root;
					BacktestListVodel backtests = bottomView.vodel.backtests;
					backtests.setTable(table);
					EyeDock backtestListDock = bottomView.backtestListDock;
					backtests.clearWidget();
					backtestListDock.setContentPane(BacktestListView.renderChild(backtests));
					if (trigger != null) {
						trigger.setEnabled(true);
					}
				}
				Log.config("Finished Update backtest list", "server.backtest");
				// Clears the field only if no newer request has replaced this worker in the
				// meantime.
				if (checkForData == this)
					checkForData = null;
				
			}

			@Override
			protected void handleThrowable(Throwable e) {
				Log.config("handle throwable", e, "server.backtest");
				super.handleThrowable(e);
				// The retry button passes itself as the trigger, so it is disabled while the retry
				// runs.
				EyeBorderPanel errorPanel = LazyPanel.createErrorReport(e);
				errorPanel.south(new EyeButton("Try again") {

					@Override
					public void actionPerformed(ActionEvent e) {
						updateData(this);
					}
				});
				// Like done, this step is skipped once the root is no longer a holding view.
				if (S.root instanceof HoldingView) {
					HoldingView bottomView = (HoldingView) S.root;
					EyeDock backtestListDock = bottomView.backtestListDock;
					backtestListDock.setContentPane(errorPanel);
				}
				Log.config("Finished handling throwable", "server.backtest");
				if (checkForData == this)
					checkForData = null;

			}

		};
		checkForData.execute(delay);

	}

	@Override
	public void display() {
		DEBUG = false;
		// An empty source shows a message and a hyperlink-style check button instead of a table;
		// the return skips createTable.
		if (vodel.getSource().getRowCount() == 0) {
			MigPanel content = new MigPanel();
			content.addLine(
					new JLabel(
							Sizes.getScaledHTMLHeader()
									+ " <h1>You have no background backtests. </h1>Backtest tasks are only saved if you chose to run them in the background."));
			EyeButton again = new EyeButton("Check for backtest") {

				@Override
				public void actionPerformed(ActionEvent e) {
					updateData(this);
				}
			};
			again.setButtonStyle(EyeButton.HYPERLINK_STYLE);
			content.addLine(again);
			add(content);
			return;
		}
		createTable();

	}

	@Override
	protected JComponent createPopupContents() {
		JComponent popupContent = super.createPopupContents();
		// The popup gains a Launch button only when the current row map's "status" is "ready". The
		// row's "label" value identifies the task to launch.
		LinkedHashMap map = (LinkedHashMap) getVodel().getValue();
		if ("ready".equals(map.get("status"))) {
			EyeButton run = new EyeButton("Launch") {

				@Override
				public void actionPerformed(ActionEvent e) {
					ClientBacktestService.get().requestLaunch((String) map.get("label"));
				}
			};
			run.asRaised();
			popupContent.add(run);
		}
		return popupContent;
	}

	@Override
	protected void doReload() {
		// Reloading discards the current components and widget, then fetches the list again with
		// no trigger.
		removeAll();
		vodel.clearWidget();
		updateData(null);

	}

	private void configureTable() {
		tableWidget.setColumnWidth("status", Sizes.scale(150));

		tableWidget.setCellRenderer("status", new EyeCellRenderer(tableWidget) {
			private final Icon ready = ImageUtil.getScaledIcon("check210.png", 20, 20);
			private final Icon waiting = ImageUtil.getScaledIcon("wait.png", 20, 20);
			private final Icon error = ImageUtil.getScaledIcon("alert-filled.png", 20, 20);

			@Override
			public void formatCell(EyeType type, JLabel label, Object value, int rownum, int colnum,
					boolean selected) {
				// The cell string is converted with Status.valueOf, which throws for a null value
				// or a name that is not a Status constant. "ready" shows a launch link, "error"
				// shows red text, and every other status shows as waiting.
				BacktestService.Status status = BacktestService.Status.valueOf((String) value);
				if (status == BacktestService.Status.ready) {
					label.setIcon(ready);
					label.setText("<html><u>launch</u>");
					label.setForeground(ColorService.hyperlink);
				} else if (status == BacktestService.Status.error) {
					label.setIcon(error);
					label.setText("error");
					label.setForeground(ColorService.redText);
				} else {
					label.setIcon(waiting);
					label.setText("waiting");
					label.setForeground(ColorService.waiting);
				}
			}

			@Override
			public boolean onAction(int row, int col) {
				// Only column 0 acts. It reads the vodel's current row value rather than the row
				// argument and returns true only when a launch was requested.
				if (col > 0) {
					return false;
				}
				LinkedHashMap map = (LinkedHashMap) vodel.getValue();
				BacktestService.Status status = BacktestService.Status.valueOf((String) map.get("status"));
				if (status == BacktestService.Status.ready) {
					ClientBacktestService.get().requestLaunch((String) map.get("label"));
				} else {
					return false;
				}
				return true;
			}

		});

		tableWidget.setCellRenderer(" ", new EyeCellRenderer(tableWidget) {
			private final ImageIcon delete = ImageUtil.getScaledIcon("delete-icon", 20, 20);

			@Override
			public void formatCell(EyeType type, JLabel label, Object value, int rownum, int colnum,
					boolean selected) {
				setIcon(delete);
			}

			@Override
			public boolean onAction(int row, int col) {
				// Finds the first row whose column 1 equals the current row's label, removes it
				// from the local table, and refreshes it. The server-side removeTask then runs on
				// a background worker, so the table updates without waiting for it.
				final String realLabel = (String) vodel.getValue("label");
				boolean found = false;
				for (int i = 0; i < vodel.getRowCount(); i++) {
					if (realLabel.equals(vodel.getSource().getValueAt(i, 1))) {
						vodel.getSource().getTable().removeRow(i);
						found = true;
						break;
					}
				}
				// This check runs only when assertions are enabled; otherwise a missing row is
				// passed over and the server removal still proceeds.
				assert found : "Whoops, could not find " + realLabel;
				vodel.getSource().refreshData();
				new EyeWorker() {
					@Override
					protected void doInBackground() {
						ClientBacktestService.get().removeTask(realLabel);

					}

					@Override
					protected void done() {

					}

				}.execute();

				return true;
			}

		});

		// The delete column width is a fixed 10, unlike the status width, which goes through
		// Sizes.scale.
		tableWidget.setColumnWidth(" ", 10);
		tableWidget.addButton(new EyeButton("Refresh data") {

			@Override
			public void actionPerformed(ActionEvent e) {
				updateData(this);
			}
		}, new CC().dockWest());
		tableWidget.addButton(new EyeButton("Clear All") {

			@Override
			public void actionPerformed(ActionEvent e) {
				// After all tasks are removed on the server, done clears this view, resets the
				// holding table to null, and fetches the list again.
				Env.getPage().canLeavePage(new Runnable() {
					public void run() {
						new EyeWorker() {
							@Override
							protected void doInBackground() {
								ClientBacktestService.get().removeAllTasks();

							}

							@Override
							protected void done() {
								BacktestListView.this.removeAll();
								vodel.clearWidget();
								// reset holdings
								vodel.holding().setTable(null);
								updateData(null);
							}

						}.execute();
					}
				});

			}
		}, new CC().dockWest());
	}

	/**
	 * super.display builds tableWidget first, which configureTable needs before it can set column
	 * widths, renderers and buttons.
	 */
	private void createTable() {
		super.display();
		configureTable();

	}

}
