package standin;

import eye.transfer.EyeData;
import eye.transfer.EyeRecord;
import eye.transfer.EyeTable;
import eye.transfer.EyeType;
import eye.transfer.HttpConnectionService;
import eye.util.DateUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;

import org.apache.commons.lang3.time.DateUtils;

/**
 * Part of the stand-in server (standin.PlayServer): the editor pages' records. {root}save keeps what the page
 * sends (a new id for a record without one) but the request's own keys and the ticker tables the client joins
 * with metadata; load and getRecord give it back; delete removes it. update evaluates no formula: for a page of
 * stocks it answers "tickers", each ticker with prices, its score (the percent change of the close over the
 * range tickers-begin to tickers-end, by default the last month held), each plotted variable of the strategy
 * that names a price column, and its MarketCap (which sizes it in the result maps), on the range's last day.
 * getTearSheet (a portfolio's PortfolioWorld/getTearSheet too) answers the one ticker's row of what the tear sheet
 * macro's description names. findFormulaUses (admins) lists the records whose strategy imports the formula (a prop
 * Import_&lt;id&gt; or an op &lt;label&gt;-&lt;id&gt;_Macro).
 */
class Records {
	/** the editor pages' controls and the record type each keeps */
	static final Map<String, EyeType> CONTROLS = Map.of("Formula", EyeType.macro, "PickFilter", EyeType.pickFilter,
			"TradingModel", EyeType.tradingModel, "Watchlist", EyeType.watchlist, "StockPick", EyeType.stockPick);
	/** what an update record carries for the request only */
	private static final List<String> REQUEST_ONLY = List.of("id", "client-task-id", "out-of-date", "updateArgs");
	static final String BEGIN = "tickers-begin", END = "tickers-end";

	private final Store store;
	private final ExplorerOps ops;

	Records(Store store, ExplorerOps ops) {
		this.store = store;
		this.ops = ops;
	}

	void register(Map<String, PlayServer.Route> routes) {
		PlayServer.Route tearSheet = call -> tearSheet(call.user(), call.params.get("id"), call.record());
		for (Map.Entry<String, EyeType> control : CONTROLS.entrySet()) {
			String root = control.getKey() + "Control/";
			EyeType type = control.getValue();
			routes.put(root + "load", call -> load(reader(call), id(call)));
			routes.put(root + "getRecord", call -> load(reader(call), id(call)));
			routes.put(root + "save", call -> save(call.user(), type, call.record()));
			routes.put(root + "delete", call -> ops.delete(call.user(), id(call)));
			routes.put(root + "update", call -> update(type, call.record()));
			routes.put(root + "getTearSheet", tearSheet);
		}
		routes.put("PortfolioWorld/getTearSheet", tearSheet);
		routes.put("AdminContentControl/findFormulaUses", call -> formulaUses(call.account, id(call)));
	}

	private static long id(PlayServer.Call call) {
		return Long.parseLong(call.params.get("id"));
	}

	/** the user, or for an admin in superAdminMode the record's owner */
	private String reader(PlayServer.Call call) {
		synchronized (store) {
			if (AdminPages.superAdmin(call))
				for (EyeRecord r : store.list("records"))
					if (r.getId() == id(call))
						return (String) r.get("account");
		}
		return call.user();
	}

	/**
	 * the record as the page reads it, with its account (whose it is: the user's, or one the user browses); a record saved
	 * with a backtest gets the trades of that backtest, over its graph's range, as the client keeps no trade table
	 */
	EyeRecord load(String user, long id) {
		EyeRecord record;
		synchronized (store) {
			record = EyeRecord.load(ops.find(user, id).toYaml());
		}
		EyeTable graph = (EyeTable) record.get("backtestGraph");
		if (graph != null && graph.getRowCount() > 1) {
			EyeRecord range = new EyeRecord();
			range.set("backtestBegin", graph.getDate(0, 0));
			range.set("backtestEnd", graph.getDate(graph.getRowCount() - 1, 0));
			record.set("tradeTable", store.backtests.compute(range).get("tradeTable"));
		}
		return record;
	}

	EyeRecord save(String user, EyeType type, EyeRecord request) {
		synchronized (store) {
			EyeRecord stored;
			if (request.getId() == null) {
				stored = new EyeRecord();
				stored.setId(ops.newId());
				stored.set("type", type.name());
				stored.set("account", user);
				store.list("records").add(stored);
			} else
				stored = ops.mine(user, request.getId());
			for (Map.Entry<String, Object> e : request.getEntries())
				if (!REQUEST_ONLY.contains(e.getKey()) && !isTickerTable(e.getValue()))
					stored.set(e.getKey(), e.getValue());
			return load(user, stored.getId());
		}
	}

	private static boolean isTickerTable(Object value) {
		return value instanceof EyeTable && ((EyeTable) value).getColumnNames().indexOf("TickerId") == 0;
	}

	EyeRecord update(EyeType type, EyeRecord request) {
		EyeRecord reply = new EyeRecord();
		if (type == EyeType.macro)
			return reply;
		Date end = (Date) request.get(END), begin = (Date) request.get(BEGIN);
		if (end == null)
			end = store.prices.lastDay();
		if (begin == null)
			begin = DateUtils.addMonths(end, -1);
		Map<String, String> plotted = new LinkedHashMap<>();
		if (request.get("strategy") instanceof EyeData)
			for (Object root : (List<?>) ((EyeData) request.get("strategy")).get("roots", List.of()))
				findPlotted((EyeRecord) root, plotted);
		EyeTable tickers = new EyeTable();
		tickers.addColumn("TickerId", EyeType.String);
		tickers.addColumn("score", EyeType.Percent);
		for (Map.Entry<String, String> plot : plotted.entrySet())
			tickers.addColumn(plot.getKey(), EyeType.Float);
		tickers.addColumn(Prices.MARKET_CAP, EyeType.Float);
		for (String id : store.prices.ids()) {
			NavigableMap<Date, Double> closes = store.prices.closes(id);
			Double from = Prices.on(closes, begin), to = Prices.on(closes, end);
			if (from == null || to == null)
				continue;
			Object[] row = new Object[tickers.getColumnCount()];
			row[0] = id;
			row[1] = (to / from - 1) * 100;
			int c = 2;
			for (String column : plotted.values())
				row[c++] = Prices.on(store.prices.column(id, column), end);
			row[c] = Prices.on(store.prices.column(id, Prices.MARKET_CAP), end);
			tickers.addRow(row);
		}
		reply.set("tickers", tickers);
		reply.set(BEGIN, begin);
		reply.set(END, end);
		return reply;
	}

	/**
	 * the ticker's row of the values its tear sheet macro's description names (name! or detail_name) that the stand-in
	 * holds: a price column on the as-of date (by default the last day), a metadata column, or a column of the ticker's
	 * last trade in the page's last backtest
	 */
	EyeRecord tearSheet(String user, String pageId, EyeRecord request) {
		String ticker = (String) request.get("ticker");
		Date day = request.get("as-of-date") == null ? store.prices.lastDay() : DateUtil.toDate(request.get("as-of-date"));
		String description;
		synchronized (store) {
			description = ops.find(user, ((Number) request.get("tearSheet")).longValue()).getDescription();
		}
		EyeTable meta = (EyeTable) store.data.require("tickers");
		EyeTable trades = pageId == null ? null : store.backtests.trades(Long.parseLong(pageId));
		Object[] info = meta.getRowById(ticker), trade = null;
		for (int i = 0; trades != null && i < trades.getRowCount(); i++)
			if (ticker.equals(trades.getValueAt(i, 0)))
				trade = trades.getRow(i);
		EyeTable tickers = new EyeTable();
		List<Object> row = new ArrayList<>();
		tickers.addColumnNames("TickerId");
		row.add(ticker);
		for (String name : description == null ? new String[0] : description.split("[ <>$~]")) {
			String column = name.startsWith("detail_") ? name.substring("detail_".length()) : name.replaceAll("!$", "");
			if (column.equals(name) || tickers.containsColumn(name))
				continue;
			Object value = List.of(Prices.CLOSE, Prices.VOLUME, Prices.MARKET_CAP).contains(column) ? Prices.on(store.prices.column(ticker, column), day)
					: info != null && meta.containsColumn(column) ? info[meta.findColumn(column)]
							: trade != null && trades.containsColumn(column) ? trade[trades.findColumn(column)] : null;
			if (value != null) {
				tickers.addColumnNames(name.endsWith("!") ? name : column);
				row.add(value);
			}
		}
		tickers.addRow(row.toArray());
		EyeRecord reply = new EyeRecord();
		reply.set("tickers", tickers);
		return reply;
	}

	/** plotted variable name to the price column it names: its base name, or the prop of a value term */
	private static void findPlotted(EyeRecord term, Map<String, String> plotted) {
		String name = (String) term.get("name");
		if (name != null && name.startsWith("plot_"))
			for (String column : new String[] { Prices.CLOSE, Prices.VOLUME })
				if (column.equalsIgnoreCase(name.substring("plot_".length()).replaceAll("[%!]$", "")) || column.equals(term.get("prop")))
					plotted.put(name, column);
		for (Object arg : (List<?>) term.get("args", List.of()))
			findPlotted((EyeRecord) arg, plotted);
	}

	EyeRecord formulaUses(EyeRecord account, long id) {
		if (!Boolean.TRUE.equals(account.get("adminAccount")))
			throw new PlayServer.Reply(HttpConnectionService.EXPECTED_ERROR, "Only admins can see the uses of a formula");
		EyeTable uses = new EyeTable();
		uses.addColumns("id:Long,type:String,label:String,account:String");
		synchronized (store) {
			for (EyeRecord r : store.list("records"))
				if (r.get("strategy") instanceof EyeData)
					for (Object root : (List<?>) ((EyeData) r.get("strategy")).get("roots", List.of()))
						if (imports((EyeRecord) root, id)) {
							uses.addRow(r.getId(), r.get("type"), r.getLabel(), r.get("account"));
							break;
						}
		}
		EyeRecord reply = new EyeRecord();
		reply.set("macro-uses", uses);
		return reply;
	}

	private static boolean imports(EyeRecord term, long id) {
		if (("Import_" + id).equals(term.get("prop")) || String.valueOf(term.get("op")).endsWith("-" + id + "_Macro"))
			return true;
		for (Object arg : (List<?>) term.get("args", List.of()))
			if (imports((EyeRecord) arg, id))
				return true;
		return false;
	}
}
