/*
 * Shows a portfolio page as a backtest view plus an orders dock with add, edit and delete buttons.
 * Add and edit open an OrderDialog, which copies the form into an UpdateOrderVodel and has it
 * build and check the client orders. The dialog then hands those orders to PortfolioDataService
 * through a ServerWorker. Delete sends only the selected order's id, and edit and delete do
 * nothing unless a row of the orders table is selected.
 */
package eye.swing.pick;

import eye.page.folio.PortfolioDataService;
import eye.page.folio.PortfolioPage;
import eye.page.folio.UpdateOrderVodel;
import eye.service.stock.ClientOrder;
import eye.service.stock.OrderType;
import eye.service.stock.TickerService;
import eye.swing.EyeButton;
import eye.swing.EyeDialog;
import eye.swing.EyeDock;
import eye.swing.S;
import eye.swing.ServerWorker;
import eye.swing.stock.BacktestView;
import eye.swing.stock.DataEditorView;
import eye.swing.widget.EyePanel;
import eye.swing.widget.MigPanel;
import eye.util.DateUtil;
import eye.util.NumberUtil;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

import net.miginfocom.layout.CC;

/** view of a portfolio: its orders, the performance chart against the benchmark and the positions */
public class PortfolioView extends DataEditorView<PortfolioPage> {

	public BacktestView backtest;
	public EyeDock ordersDock;

	@Override
	protected void doNullifyFields() {
		super.doNullifyFields();
		backtest = null;
		ordersDock = null;
	}

	@Override
	protected void doRenderWithData() {
		super.doRenderWithData();
		backtest = (BacktestView) render(vodel.backtest);
		backtest.createBacktestWidgets();
		EyePanel orders = new EyePanel(new BorderLayout());
		orders.add(render(vodel.orders), BorderLayout.CENTER);
		MigPanel buttons = new MigPanel();
		buttons.add(new EyeButton("Add order") {
			@Override
			public void actionPerformed(ActionEvent e) {
				new OrderDialog(false).display();
			}
		}.asRaised());
		buttons.add(new EyeButton("Edit order") {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (vodel.orders.getValue() != null)
					new OrderDialog(true).display();
			}
		}.asRaised());
		buttons.add(new EyeButton("Delete order") {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The selection is copied into a fresh vodel before the worker starts, so the id
				// sent is the one selected at click time.
				UpdateOrderVodel selected = new UpdateOrderVodel();
				if (vodel.orders.getValue() == null)
					return;
				selected.updateFromOrderTable(vodel.orders);
				// The server call goes through a ServerWorker's doInBackground instead of being
				// made directly in the click handler.
				doWaitingForServer(new ServerWorker() {
					@Override
					protected void doInBackground() {
						PortfolioDataService.get().deleteOrder(selected.orderId);
					}
				});
			}
		}.asRaised());
		orders.add(buttons, BorderLayout.SOUTH);
		ordersDock = S.docker.south("Orders", "table-heatmap-icon", orders);
	}

	/**
	 * Only the backtest is marked out of date; the orders dock is not.
	 */
	@Override
	protected void setOutOfDate(boolean value) {
		if (backtest != null)
			backtest.setOutOfDate(value);
	}

	/** enters a new order, or edits the one selected in the order table; a refused order shows why */
	class OrderDialog extends EyeDialog {
		/**
		 * Each dialog has its own order vodel, and in edit mode the constructor fills it from the
		 * table's selected row before createContent copies it into the text fields.
		 */
		final UpdateOrderVodel order = new UpdateOrderVodel();
		JComboBox<OrderType> type = new JComboBox<>(OrderType.values());
		JTextField symbol, shares, price, date;

		OrderDialog(boolean edit) {
			setTitle(edit ? "Edit order" : "Add order");
			// A new order defaults to BOUGHT, DateUtil.getPureDate() and a price of 0, and
			// updateFromOrderTable overwrites these defaults when editing.
			order.orderType = OrderType.BOUGHT;
			order.date.setValue(DateUtil.getPureDate(), false);
			order.price.setValue(0.0, false);
			if (edit)
				order.updateFromOrderTable(vodel.orders);
			type.setSelectedItem(order.orderType);
		}

		@Override
		protected JComponent createContent() {
			cur = new MigPanel();
			cur.add(new JLabel("Order type"));
			cur.add(type, new CC().growX().wrap());
			// An order with no ticker shows an empty symbol field.
			TickerService.Ticker ticker = order.ticker.getTicker();
			symbol = addTextField("Symbol", ticker == null ? "" : ticker.getSymbol());
			shares = addTextField("Shares", String.valueOf(order.shares.getValue()));
			price = addTextField("Price (cash: amount)", String.valueOf(order.price.getValue()));
			date = addTextField("Date", DateUtil.format(order.date.getValue()));
			return cur;
		}

		@Override
		protected boolean run() {
			// The order is attached to the page vodel only while it is checked, and the finally
			// block detaches it on every exit, including both early returns.
			vodel.add(order);
			try {
				order.orderType = (OrderType) type.getSelectedItem();
				// A blank symbol field stores a null ticker id.
				TickerService.Ticker ticker = symbol.getText().isBlank() ? null
						: TickerService.get().getTickerBySymbol(symbol.getText().trim());
				order.ticker.setValue(ticker == null ? null : ticker.getId(), false);
				order.shares.setValue(NumberUtil.toInteger(shares.getText().trim()), false);
				order.price.setValue(NumberUtil.toDouble(price.getText().trim()), false);
				order.date.setValue(DateUtil.toDate(date.getText().trim()), false);
				// orders is cleared before addOrder, and the loop below reads it only when
				// addOrder returned no error.
				order.orders = null;
				String error = order.addOrder();
				if (error == null)
					for (ClientOrder o : order.orders) {
						// Each built order checks its buying power and then validates; a
						// RuntimeException from either one is caught below, its message is
						// reported and run returns false.
						o.ensureBuyingPower();
						o.validate();
					}
				// addOrder reports a refusal by returning a message, not by throwing.
				if (error != null) {
					report(error);
					return false;
				}
			} catch (RuntimeException e) {
				report(e.getMessage());
				return false;
			} finally {
				vodel.remove(order);
			}
			// The worker gets a snapshot taken after the finally block, and run returns true
			// without waiting for the server.
			ArrayList<ClientOrder> orders = new ArrayList<>(order.orders);
			doWaitingForServer(new ServerWorker() {
				@Override
				protected void doInBackground() {
					// updateOrder gets its own copy of the list, and checkForPortfolioReload runs
					// after it in the same worker.
					PortfolioDataService.get().updateOrder(new ArrayList<>(orders));
					PortfolioDataService.get().checkForPortfolioReload();
				}
			});
			return true;
		}
	}
}
