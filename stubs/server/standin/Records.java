package standin;

import eye.transfer.EyeData;
import eye.transfer.EyeRecord;
import eye.transfer.EyeTable;
import eye.transfer.EyeType;
import eye.transfer.HttpConnectionService;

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
 * findFormulaUses (admins) lists the records whose strategy imports the formula (a prop Import_&lt;id&gt; or an
 * op &lt;label&gt;-&lt;id&gt;_Macro).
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
		for (Map.Entry<String, EyeType> control : CONTROLS.entrySet()) {
			String root = control.getKey() + "Control/";
			EyeType type = control.getValue();
			routes.put(root + "load", call -> load(reader(call), id(call)));
			routes.put(root + "getRecord", call -> load(reader(call), id(call)));
			routes.put(root + "save", call -> save(call.user(), type, call.record()));
			routes.put(root + "delete", call -> ops.delete(call.user(), id(call)));
			routes.put(root + "update", call -> update(type, call.record()));
		}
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

	/** the record as the page reads it: without its account */
	EyeRecord load(String user, long id) {
		synchronized (store) {
			EyeRecord reply = EyeRecord.load(ops.find(user, id).toYaml());
			reply.remove("account");
			return reply;
		}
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
			tickers.addColumn(plot.getKey(), plot.getValue().equals(Prices.CLOSE) ? EyeType.Price : EyeType.Float);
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
