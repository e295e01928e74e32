package standin;

import eye.transfer.EyeRecord;
import eye.transfer.EyeTable;
import eye.util.DateUtil;
import eye.util.InputStreamUtil;
import eye.util.NumberUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeSet;

/**
 * Stand-in for the service's portfolios (PortfolioWorld/), account settings and admin calls
 * (AccountControl/), position notes (PositionControl/) and watchlist signals (WatchlistControl/):
 * orders are kept per portfolio in the seed's "orders" table, positions are valued at the held closes.
 */
class Folio {
	static final String ORDER_COLUMNS = "order-id:Long,ticker-id:String,shares:Float,price:Float,date:Date,"
			+ "order-type:String,available-change:Float";
	private static final String BENCHMARK = "s-SPY-fund";

	private final Store store;
	/** notes by user, then ticker id */
	private final Map<String, Map<String, String>> notes = new HashMap<>();
	/** the signals received, as sent */
	final List<EyeRecord> signals = new ArrayList<>();
	private long nextId = 10000;

	Folio(Store store) {
		this.store = store;
	}

	@SuppressWarnings("unchecked")
	private List<EyeRecord> list(String key) {
		return (List<EyeRecord>) store.data.require(key);
	}

	private EyeTable orders() {
		return (EyeTable) store.data.require("orders");
	}

	/** the user's portfolio record (the first one the user owns) */
	private EyeRecord portfolio(String user) {
		for (EyeRecord r : list("records"))
			if ("portfolio".equals(r.get("type")) && user.equals(r.get("account")))
				return r;
		throw new PlayServer.Reply(411, "You have no portfolio yet");
	}

	/** the portfolio with its orders, its positions (tradeTable) and its value against the benchmark (backtest) */
	synchronized EyeRecord loadPortfolio(String user) {
		EyeRecord portfolio = portfolio(user);
		long id = portfolio.getId();
		EyeTable orders = new EyeTable();
		orders.addColumns(ORDER_COLUMNS);
		EyeTable all = orders();
		for (int i = 0; i < all.getRowCount(); i++)
			if (NumberUtil.toLong(all.getValueAt(i, "portfolio")) == id)
				orders.addRow(NumberUtil.toLong(all.getValueAt(i, "order-id")), all.getValueAt(i, "ticker-id"),
						NumberUtil.toDouble(all.getValueAt(i, "shares")), NumberUtil.toDouble(all.getValueAt(i, "price")),
						all.getDate(i, "date"), all.getValueAt(i, "order-type"),
						NumberUtil.toDouble(all.getValueAt(i, "available-change")));
		EyeRecord reply = new EyeRecord();
		reply.setId(id);
		reply.setLabel(portfolio.getLabel());
		reply.setDescription(portfolio.getDescription());
		reply.set("orders", orders);
		reply.set("tradeTable", positions(orders));
		reply.set("backtestGraph", performance(orders));
		return reply;
	}

	/** shares per ticker of the orders up to the date (all for null) */
	private static Map<String, Double> shares(EyeTable orders, Date until) {
		Map<String, Double> shares = new HashMap<>();
		for (int i = 0; i < orders.getRowCount(); i++)
			if (orders.getValueAt(i, "ticker-id") != null && (until == null || !orders.getDate(i, "date").after(until)))
				shares.merge((String) orders.getValueAt(i, "ticker-id"), orders.getDoubleAt(i, "shares"), Double::sum);
		shares.values().removeIf(s -> s == 0);
		return shares;
	}

	private static double cash(EyeTable orders, Date until) {
		double cash = 0;
		for (int i = 0; i < orders.getRowCount(); i++)
			if (!orders.getDate(i, "date").after(until) && !Double.isNaN(orders.getDoubleAt(i, "available-change")))
				cash += orders.getDoubleAt(i, "available-change");
		return cash;
	}

	/**
	 * the positions at the last closes, each with its score (its percent change from what it cost, at the average
	 * price of its orders the way it is held) and Trading_Days (the trading days since the first of those orders)
	 */
	private EyeTable positions(EyeTable orders) {
		EyeTable positions = new EyeTable();
		positions.addColumns("TickerId:String,shares:Float,Close:Float,value:Float,score:Float,Trading_Days:Integer");
		for (Map.Entry<String, Double> e : shares(orders, null).entrySet()) {
			double close = close(e.getKey(), null), shares = 0, cost = 0;
			Date opened = null;
			for (int i = 0; i < orders.getRowCount(); i++)
				if (e.getKey().equals(orders.getValueAt(i, "ticker-id"))
						&& Math.signum(orders.getDoubleAt(i, "shares")) == Math.signum(e.getValue())) {
					shares += orders.getDoubleAt(i, "shares");
					cost += orders.getDoubleAt(i, "shares") * orders.getDoubleAt(i, "price");
					if (opened == null || orders.getDate(i, "date").before(opened))
						opened = orders.getDate(i, "date");
				}
			NavigableMap<Date, Double> closes = store.prices.closes(e.getKey());
			positions.addRow(e.getKey(), e.getValue(), close, e.getValue() * close, (close * shares / cost - 1) * 100,
					closes.isEmpty() ? 0 : Backtester.held(closes, opened, closes.lastKey()));
		}
		return positions;
	}

	/** per price date from the first order on: the portfolio's value and the benchmark scaled to it */
	private EyeTable performance(EyeTable orders) {
		EyeTable chart = new EyeTable();
		chart.addColumns("Date:Date,Portfolio:Float,Benchmark:Float");
		if (orders.getRowCount() == 0)
			return chart;
		Date first = orders.getDate(0, "date");
		for (int i = 1; i < orders.getRowCount(); i++)
			if (orders.getDate(i, "date").before(first))
				first = orders.getDate(i, "date");
		TreeSet<Date> dates = new TreeSet<>();
		for (String id : store.prices.ids())
			dates.addAll(store.prices.closes(id).tailMap(first, true).keySet());
		double scale = 0;
		for (Date d : dates) {
			double value = cash(orders, d);
			for (Map.Entry<String, Double> e : shares(orders, d).entrySet())
				value += e.getValue() * close(e.getKey(), d);
			double bench = close(BENCHMARK, d);
			if (scale == 0 && bench > 0)
				scale = value / bench;
			chart.addRow(d, value, bench * scale);
		}
		return chart;
	}

	/** the last close held for the ticker on or before the date (null: the last of all), 0 if none */
	double close(String tickerId, Date until) {
		NavigableMap<Date, Double> closes = store.prices.closes(tickerId);
		Double close = closes.isEmpty() ? null : until == null ? closes.lastEntry().getValue() : Prices.on(closes, until);
		return close == null ? 0 : close;
	}

	/** adds the orders (a new id each) or replaces those with the id of one of the user's portfolio */
	synchronized EyeRecord updateOrders(String user, EyeRecord request) {
		long portfolio = portfolio(user).getId();
		EyeTable sent = (EyeTable) request.require("orders"), all = orders();
		for (int i = 0; i < sent.getRowCount(); i++) {
			Object tickerId = sent.getValueAt(i, "ticker-id");
			if (tickerId != null && ((EyeTable) store.data.require("tickers")).getRowById(tickerId) == null)
				throw new PlayServer.Reply(411, "No ticker " + tickerId);
			long id = NumberUtil.toLong(sent.getValueAt(i, "order-id"));
			int row = find(portfolio, id);
			if (row >= 0)
				all.removeRow(row);
			all.addRow((long) portfolio, id > 0 && row >= 0 ? id : nextId++, tickerId, sent.getValueAt(i, "shares"),
					sent.getValueAt(i, "price"), sent.getDate(i, "date"), sent.getValueAt(i, "order-type"),
					sent.getValueAt(i, "available-change"));
		}
		return new EyeRecord();
	}

	synchronized EyeRecord deleteOrder(String user, String orderId) {
		int row = find(portfolio(user).getId(), Long.parseLong(orderId));
		if (row < 0)
			throw new PlayServer.Reply(411, "No order " + orderId + " in your portfolio");
		orders().removeRow(row);
		return new EyeRecord();
	}

	private int find(long portfolio, long orderId) {
		EyeTable all = orders();
		for (int i = 0; i < all.getRowCount(); i++)
			if (NumberUtil.toLong(all.getValueAt(i, "portfolio")) == portfolio
					&& NumberUtil.toLong(all.getValueAt(i, "order-id")) == orderId)
				return i;
		return -1;
	}

	/** the account page's settings saved; the reply is the whole account record */
	synchronized EyeRecord saveAccount(String user, EyeRecord request) {
		EyeRecord account = store.findAccount(user);
		for (String key : new String[] { "sendEmail", "brokerage", "tearSheet" })
			if (request.get(key) != null)
				account.set(key, request.get(key));
		return store.account(user);
	}

	private static void requireAdmin(EyeRecord account, String call) {
		if (!Boolean.TRUE.equals(account.get("adminAccount")))
			throw new PlayServer.Reply(411, "Only an admin may " + call);
	}

	private static EyeRecord message(String text) {
		EyeRecord reply = new EyeRecord();
		reply.set("userMessage", text);
		return reply;
	}

	synchronized EyeRecord addAccount(EyeRecord account, EyeRecord request) {
		requireAdmin(account, "add an account");
		if (store.findAccount(request.getName()) != null)
			throw new PlayServer.Reply(411, "There is already an account " + request.getName());
		EyeRecord added = new EyeRecord();
		added.setId(nextId++);
		added.setName(request.getName());
		added.setLabel(request.getLabel());
		added.setDescription(request.getDescription());
		added.set("password", request.get("password"));
		for (String flag : new String[] { "adminAccount", "institutional", "student" })
			added.set(flag, false);
		list("accounts").add(added);
		return message("Added account " + request.getName());
	}

	synchronized EyeRecord deleteAccount(EyeRecord account, String name) {
		requireAdmin(account, "delete an account");
		if (!list("accounts").removeIf(a -> a.getName().equals(name)))
			throw new PlayServer.Reply(411, "No account " + name);
		return message("Deleted account " + name);
	}

	/** the records of the type: a listings table of label, id and account */
	synchronized EyeRecord availableRecords(String type) {
		EyeTable listings = new EyeTable();
		listings.addColumnNames("label", "id", "account");
		for (EyeRecord r : list("records"))
			if (type.equals(r.get("type")))
				listings.addRow(r.getLabel(), r.getId(), r.get("account"));
		EyeRecord reply = message(listings.getRowCount() + " " + type + " records: " + listings.ensureRawData());
		reply.set("listings", listings);
		return reply;
	}

	synchronized EyeRecord importObject(EyeRecord account, String type, EyeRecord object) {
		requireAdmin(account, "import an object");
		EyeRecord stored = new EyeRecord();
		for (Map.Entry<String, Object> e : object.getEntries())
			stored.set(e.getKey(), e.getValue());
		stored.setId(new ExplorerOps(store).newId());
		stored.set("type", type);
		stored.set("account", account.getName());
		stored.setLabel(object.getLabel() != null ? object.getLabel() : object.getName());
		list("records").add(stored);
		return message("Imported " + type + " " + stored.getLabel() + " as " + stored.getId());
	}

	/** labels in the category "current:" move to "rename:" */
	synchronized EyeRecord replaceCat(EyeRecord account, EyeRecord request) {
		requireAdmin(account, "rename a category");
		String current = request.get("current") + ":", rename = request.get("rename") + ":";
		int count = 0;
		for (EyeRecord r : list("records"))
			if (r.getLabel().startsWith(current)) {
				r.setLabel(rename + r.getLabel().substring(current.length()));
				count++;
			}
		return message("Renamed " + count + " records from " + current + " to " + rename);
	}

	/** accounts, records and orders back to the seed data; the lists of accounts and records, which other parts keep, are refilled */
	@SuppressWarnings("unchecked")
	synchronized EyeRecord resetDB(EyeRecord account) {
		requireAdmin(account, "reset the database");
		EyeRecord seed = EyeRecord.load(InputStreamUtil.loadResource(Store.class, "standin-data.yaml.txt"));
		synchronized (store) {
			for (String key : new String[] { "accounts", "records" }) {
				list(key).clear();
				list(key).addAll((List<EyeRecord>) seed.get(key));
			}
			store.data.set("orders", seed.get("orders"));
		}
		notes.clear();
		signals.clear();
		return message("The database is back to its seed data");
	}

	synchronized EyeRecord saveNote(String user, EyeRecord request) {
		notes.computeIfAbsent(user, u -> new HashMap<>()).put(request.getName(), request.getDescription());
		return message("Saved the note on " + request.getName());
	}

	synchronized EyeRecord getNote(String user, String tickerId) {
		EyeRecord reply = new EyeRecord();
		reply.setName(tickerId);
		reply.setDescription(notes.getOrDefault(user, Map.of()).get(tickerId));
		return reply;
	}

	synchronized EyeRecord processSignal(String user, EyeRecord request) {
		request.set("account", user);
		request.set("date", DateUtil.getPureDate());
		signals.add(request);
		return message(request.get("signal") + " signal for " + request.get("tickerLabel") + " received");
	}
}
