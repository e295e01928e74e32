/*
 * Exports the portfolio page's orders to a tab separated file and imports such a file as orders
 * for the simulated brokerage. The static importTrades picks a file on the calling thread, then
 * hands the text to a PageWorker whose background step runs the instance importTrades. That row
 * loop advances rowIndex, which get and getAsDouble read, so these helpers only address a real row
 * inside the loop. Row failures gather in badRows and are reported from done, after any page
 * reload, so the reload cannot clear them.
 */
package eye.simclient;

import eye.client.service.stock.ClientPositionService;
import eye.page.folio.PortfolioPage;
import eye.service.ServiceEnv;
import eye.service.integration.SimBrokerageService;
import eye.service.stock.ClientOrder;
import eye.service.stock.StockOrder;
import eye.service.stock.TickerService;
import eye.swing.PageWorker;
import eye.swing.S;
import eye.transfer.EyeTable;
import eye.transfer.TsvLoader;
import eye.util.FileUtil;
import eye.util.NumberUtil;
import eye.util.StringUtil;
import eye.util.UserException;
import eye.vodel.page.Env;

import java.awt.Component;
import java.awt.HeadlessException;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JFileChooser;

/**
 * Imports orders from and exports trades to tab separated files.
 */
@SuppressWarnings("unchecked")
public class ImportOrdersForTsv {
	/**
	 * Parsed table of the current import; with rowIndex it is the cursor that get reads,
	 * overwritten by each instance importTrades call.
	 */
	private EyeTable tsvImport;
	private int rowIndex;
	/** the bad rows' problems, reported once the page has reloaded (a reload clears the page's messages) */
	private final List<Throwable> badRows = new ArrayList<>();

	/** export to one of the common text formats if possible */
	public static void exportTrades() {
		PortfolioPage page = (PortfolioPage) Env.getPage();
		EyeTable forExport;
		forExport = new EyeTable();
		forExport.addColumns("Company:String,Symbol:String,Date:Date, Quantity:Float,Value:Float");
		EyeTable table = page.orders.getSource().getTable();
		String companyName;
		Date date;
		double value, quantity;
		for (int i = 0; i < table.getRowCount(); i++) {
			TickerService.Ticker ticker = TickerService.get().getTickerById((String) table.getValueAt(i, "ticker-id"));
			// Rows whose ticker-id resolves to no ticker are left out of the export without any
			// report.
			if (ticker != null) {
				companyName = ticker.getCompany();
				date = (Date) table.getValueAt(i, "date");
				quantity = (Double) table.getValueAt(i, "shares");
				// Value is unsigned while Quantity keeps its sign, e.g. -10 shares at price 5.0
				// exports Quantity -10 and Value 50.0.
				value = Math.abs(quantity * (Double) table.getValueAt(i, "price"));
				forExport.addRow(companyName, ticker.getSymbol(), date, quantity, value);
			}
		}
		JFileChooser chooser = new JFileChooser() {
			protected JDialog createDialog(Component parent) throws HeadlessException {
				JDialog dialog = super.createDialog(parent);
				dialog.setTitle("Export to tsv file");
				return dialog;
			}
		};
		// Nothing is written unless the user approves the dialog; cancelling discards the built
		// table.
		if (chooser.showDialog(S.root, "Export") == JFileChooser.APPROVE_OPTION)
			FileUtil.save(chooser.getSelectedFile(), forExport.ensureRawData());
	}

	public static void importTrades() {
		// The import is refused before any file dialog opens when the brokerage is not connected.
		if (!SimBrokerageService.get().isConnected()) {
			ServiceEnv.report("Can only import trades when contected to brokerage");
			return;
		}
		JFileChooser chooser = new JFileChooser() {
			protected JDialog createDialog(Component parent) throws HeadlessException {
				JDialog dialog = super.createDialog(parent);
				dialog.setTitle("Import from tsv file");
				return dialog;
			}
		};
		if (chooser.showDialog(S.root, "Import") == JFileChooser.APPROVE_OPTION) {
			String fileName = chooser.getSelectedFile().getAbsolutePath();
			File file = new File(fileName);
			if (!file.exists())
				throw new UserException(fileName + " does not represent a real file", true);
			final String data = FileUtil.load(file);
			ImportOrdersForTsv importer = new ImportOrdersForTsv();
			new PageWorker() {
				protected void doInBackground() {
					importer.importTrades(data);
				}

				protected void done() {
					// loaded off the event thread, as PageView.reload does, so the page renders with its orders
					boolean reload = Env.getPage() instanceof PortfolioPage;
					ServiceEnv.submit(() -> {
						if (reload)
							Env.getPage().reload(false);
						importer.badRows.forEach(ServiceEnv::report);
					});
				}
			};
		}
	}

	public double getAsDouble(String column) {
		return NumberUtil.toDouble(get(column));
	}

	/**
	 * @throws UserException
	 *            reporting issues with data
	 */
	@SuppressWarnings("unchecked")
	public void importTrades(String data) {
		tsvImport = TsvLoader.load(data, false);
		List orders = new ArrayList<>();
		SimBrokerageService broker = SimBrokerageService.get();
		boolean hasValue = tsvImport.containsColumn("Value");
		// Only the Value/Price choice is checked up front; a missing Symbol, Date or Quantity
		// column only shows up as per-row failures.
		if (!hasValue && !tsvImport.containsColumn("Price"))
			throw new UserException("Import must contain the columns Symbol, Date, Quantity, and either Value or Price", true);
		// A bad row is kept for the report and skipped rather than aborting the import, so the orders
		// passed on below may be a subset of the file's rows, or empty.
		for (rowIndex = 0; rowIndex < tsvImport.getRowCount(); rowIndex++) {
			try {
				StockOrder order = new ClientOrder();
				order.setPortfolio(broker.getPosLabel());
				String symbol = get("Symbol");
				if (StringUtil.isEmpty(symbol))
					throw new UserException("Cannot have an empty ticker", true);
				Date date = tsvImport.getDate(rowIndex, "Date");
				double quantity = getAsDouble("Quantity");

				// A symbol is resolved as of the row's date, so the same symbol can map to a
				// different ticker id on different dates.
				TickerService.Ticker ticker = TickerService.get().requireTickerOnDate(symbol, date);
				if (ticker == null)
					throw new UserException("Could not parse symbol " + symbol, true);
				order.setTickerId(ticker.getId());
				order.setShares(quantity);
				order.setDate(date);
				if (hasValue)
					order.setPrice(Math.abs(getAsDouble("Value") / quantity));
				else
					order.setPrice(getAsDouble("Price"));
				order.inferType();
				order.validate();
				orders.add(order);
			} catch (Throwable e) {
				badRows.add(e);
			}

		}
		// update positions from the imported orders

		ClientPositionService.get().updateFromOrders(orders);
		// hand the orders to the brokerage
		SimBrokerageService.get().importOrders(orders);
	}

	/**
	 * The cast is unchecked, so a cell of the wrong type fails only where the caller uses the
	 * result, e.g. a ClassCastException on assignment to String.
	 */
	protected <T> T get(String column) {
		return (T) tsvImport.getValueAt(rowIndex, column);
	}
}
