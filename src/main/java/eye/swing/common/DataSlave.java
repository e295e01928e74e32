/*
 * Base panel for a transient frame in the south dock that shows data from the table model given at
 * construction. The constructor replaces any frame with the same title and registers a lazy panel.
 * Both the frame's first creation and each later activation call startUpdate. triggerUpdate marks
 * the view as due, but only while the master is live. startUpdate then builds the view once
 * through init and fills it through update, or shows a no-results label when there are fewer than
 * two rows.
 */
package eye.swing.common;

import com.jidesoft.docking.event.DockableFrameAdapter;
import com.jidesoft.docking.event.DockableFrameEvent;

import eye.page.stock.PickFilterPage;
import eye.page.stock.PickMapVodel;
import eye.swing.ColorService;
import eye.swing.EyeDock;
import eye.swing.LazyAction;
import eye.swing.LazyPanel;
import eye.swing.S;
import eye.swing.table.EyeTableWidget;
import eye.swing.widget.EyeBorderPanel;
import eye.swing.widget.EyePanel;
import eye.transfer.EyeTableModel;
import eye.util.swing.ImageUtil;
import eye.vodel.page.Env;
import eye.vodel.term.Ops;
import eye.vodel.term.TermVodel;
import eye.vodel.term.ValueTermVodel;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;

public abstract class DataSlave extends EyePanel {
	public final EyeDock dock;
	public String frameTitle;
	public boolean needsUpdate;
	protected EyeBorderPanel content;
	/**
	 * inited guards the single call to init; dataInited guards the single call to onDataInit, made
	 * the first time at least two rows exist.
	 */
	protected boolean inited;
	protected boolean dataInited;
	protected EyeTableModel model;

	public boolean DEBUG;

	public DataSlave(EyeTableModel model, String dockTitle, String dockIcon) {
		setLayout(new BorderLayout());
		this.frameTitle = dockTitle;
		this.model = model;
		// Drops any frame already docked under this title, so the new one does not clash with it.
		S.docker.destroy(dockTitle);
		this.dock = S.docker.south(dockTitle, dockIcon, new LazyPanel() {
			@Override
			public JComponent create() {
				triggerUpdate();
				return DataSlave.this;
			}
		});
		dock.view = this;
		dock.setTransient(true);
		String tip = getSlaveToolTip();
		if (tip != null) {
			dock.setHelpText(tip);
		}
		// Each activation re-runs startUpdate, which rebuilds only if an update is due and
		// otherwise just refreshes and calls onSwitch.
		dock.setDefaultListener(new DockableFrameAdapter() {
			@Override
			public void dockableFrameActivated(DockableFrameEvent event) {
				startUpdate();
			}

			@Override
			public String toString() {
				return "Data Slave updator";
			}
		});
		setUI(ColorService.sexyControlUI.copy());
	}

	public void destroy() {
		S.docker.destroy(frameTitle);
	}

	public void display() {
		S.docker.showFrame(frameTitle);
	}

	public String getReturnLabel() {
		String retLabel;
		TermVodel score = (TermVodel) Env.get("score");
		// With no score term, the label comes from the pick page's range, or falls back to a fixed
		// one-month text.
		if (score == null) {
			if (Env.getPage() instanceof PickFilterPage) {
				PickMapVodel tickers = (PickMapVodel) ((PickFilterPage) Env.getPage()).tickers;
				return "<HTML>Return<br/><b> " + tickers.range.low.formatValue() + " </b> to <b> " + tickers.range.high.formatValue();
			}
			return "Returns 1 month";
		}
		retLabel = "Return";
		// Only a CHANGE score with two value children, the second a number, gets a detailed label:
		// children "close" and 30 give "close return since 30 days"; any other shape keeps
		// "Return".
		if (score.op.equals(Ops.CHANGE)) {
			TermVodel child1 = score.getChild(0);
			TermVodel child2 = score.getChild(1);
			if (child1 instanceof ValueTermVodel && child2 instanceof ValueTermVodel) {
				String term = ((ValueTermVodel) child1).getValue().toString();
				ValueTermVodel daysVodel = (ValueTermVodel) child2;
				if (daysVodel.getValue() instanceof Number) {
					int days = ((Number) daysVodel.getValue()).intValue();
					retLabel = term + " return since " + days + " days";
				}
			}
		}
		return retLabel;
	}

	public void setOutOfDate(boolean b) {
		if (dock != null) {
			dock.setOutOfDate(b);
		}
	}

	public final void triggerUpdate() {
		if (isMasterLive()) {
			needsUpdate = true;
			startUpdate();
		}
	}

	public interface IsTableSlave {
		EyeTableWidget getTableWidget();
	}

	protected String getSlaveToolTip() {
		return null;
	}

	protected abstract void init();

	protected abstract boolean isMasterLive();

	protected void noResults() {
		JLabel label = new JLabel(ImageUtil.getIcon("lib/images/noResults.png"));
		label.setText("You need at least two data points");
		removeAll();
		add(label);
	}

	protected void onDataInit() {
	}

	protected void onSwitch() {
	}

	final protected void startUpdate() {
		if (S.docker.clearing) {
			return;
		}
		if (needsUpdate) {
			removeAll();
			// After the first build, content, if set, is put back because removeAll dropped it.
			if (inited) {
				if (content != null) {
					add(content);
				}
			} else if (model.getTable() == null) {
				// a master whose first update has not come back has no table to build on yet: the
				// slave stays due and is built when the table comes
				return;
			} else {
				inited = true;
				init();
			}
			needsUpdate = false;
			// needsUpdate is already cleared here, so the no-results label stays until the next
			// triggerUpdate.
			if (model.getRowCount() < 2) {
				noResults();
			} else {
				if (!dataInited) {
					dataInited = true;
					onDataInit();
				}
				update();
			}
		}
		refresh();
		// A second refresh is queued as a lazy action, to run after the current work.
		new LazyAction() {
			@Override
			public void run() {
				refresh();
			}
		};
		// Runs on every call once the view is built and nothing is pending, including right after
		// a rebuild.
		if (!needsUpdate && inited) {
			onSwitch();
		}
	}

	protected abstract void update();
}
