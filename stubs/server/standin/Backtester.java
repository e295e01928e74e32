package standin;

import eye.EyeConstants;
import eye.service.stock.BacktestService.Status;
import eye.transfer.EyeRecord;
import eye.transfer.EyeTable;
import eye.transfer.EyeType;
import eye.util.DateUtil;
import eye.util.NumberUtil;
import eye.util.ObjectUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * The stand-in's backtests (a stand-in, not the service's own computation). It evaluates no
 * formula: a screen holds the tickers the stand-in has a close for on each rebalance day, in equal
 * weight, rebalanced on the first trading day of each month of the request's range
 * (backtestBegin/backtestEnd, by default the last five years of prices). The reply's backtestGraph
 * is date, the strategy's and SPY's cumulative percent (both from 0); tradeTable is TickerId,
 * Start_Date, End_Date (none for a position still held), score (its percent change) and Trading_Days
 * (the trading days it was held).
 * A foreground backtest longer than -Dstandin.backtestSeconds (default 30) is answered with the
 * client's timeout message (411). Background tasks run when added, after waiting
 * -Dstandin.backgroundSeconds (default 5); a finished one keeps its result for launch.
 * backtest/id/summary.html sums up the last backtest of a screen as the client's capture writes it.
 */
class Backtester {
	private static final int SECONDS = Integer.getInteger("standin.backtestSeconds", 30);

	private final Store store;
	private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "stand-in backtest");
		t.setDaemon(true);
		return t;
	});
	/** per user, the background tasks by label: status, message, request and result */
	private final Map<String, Map<String, Task>> tasks = new HashMap<>();
	/** per screen id, the graph of its last backtest */
	private final Map<Long, EyeTable> graphs = new HashMap<>();
	/** per screen id, the trades of its last backtest (a tear sheet's trade columns) */
	private final Map<Long, EyeTable> lastTrades = new HashMap<>();

	private static class Task {
		volatile Status status = Status.waiting;
		volatile String message;
		volatile EyeRecord result;
	}

	Backtester(Store store) {
		this.store = store;
	}

	/** {root}backtest: the backtest of the request, within the time allowed */
	EyeRecord backtest(EyeRecord request) {
		Future<EyeRecord> reply = executor.submit(() -> compute(request));
		try {
			return reply.get(SECONDS, TimeUnit.SECONDS);
		} catch (TimeoutException e) {
			reply.cancel(true);
			throw new PlayServer.Reply(411, EyeConstants.TIMEOUT_MESSAGE);
		} catch (ExecutionException e) {
			throw (RuntimeException) e.getCause();
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	/** the request with its backtest added */
	EyeRecord compute(EyeRecord request) {
		Map<String, TreeMap<Date, Double>> closes = closes();
		TreeMap<Date, Double> spy = closes.get(spyId());
		Date end = request.get("backtestEnd") == null ? spy.lastKey() : DateUtil.toDate(request.get("backtestEnd"));
		Date begin = request.get("backtestBegin") == null ? DateUtil.addYears(end, -5) : DateUtil.toDate(request.get("backtestBegin"));
		NavigableMap<Date, Double> days = begin.after(end) ? new TreeMap<>() : spy.subMap(begin, true, end, true);
		if (days.size() < 2)
			throw new PlayServer.Reply(411, "The stand-in holds no prices from " + DateUtil.format(begin, end));
		EyeTable graph = new EyeTable();
		graph.addColumns("Date:Date, Strategy:Float, SPY:Float");
		EyeTable trades = new EyeTable();
		trades.addColumns("TickerId:String, Start_Date:Date, End_Date:Date, score:Float, Trading_Days:Integer");
		Map<String, Double> shares = new HashMap<>();
		Map<String, Object[]> open = new LinkedHashMap<>();
		double value = 1, spyStart = days.firstEntry().getValue();
		int month = -1;
		for (Map.Entry<Date, Double> day : days.entrySet()) {
			Date date = day.getKey();
			if (!shares.isEmpty()) {
				value = 0;
				for (Map.Entry<String, Double> held : shares.entrySet())
					value += held.getValue() * closes.get(held.getKey()).floorEntry(date).getValue();
			}
			int m = monthOf(date);
			if (m != month) {
				month = m;
				List<String> picks = new ArrayList<>();
				for (Map.Entry<String, TreeMap<Date, Double>> ticker : closes.entrySet())
					if (ticker.getValue().containsKey(date))
						picks.add(ticker.getKey());
				for (String id : new ArrayList<>(open.keySet()))
					if (!picks.contains(id))
						close(open.remove(id), date, closes.get(id));
				shares.clear();
				for (String id : picks) {
					shares.put(id, value / picks.size() / closes.get(id).get(date));
					open.computeIfAbsent(id, k -> {
						Object[] trade = { id, date, null, null, null };
						trades.addRow(trade);
						return trade;
					});
				}
			}
			graph.addRow(date, (value - 1) * 100, (day.getValue() / spyStart - 1) * 100);
		}
		for (Object[] trade : open.values()) {
			trade[3] = change(closes.get(trade[0]), (Date) trade[1], days.lastKey());
			trade[4] = held(closes.get(trade[0]), (Date) trade[1], days.lastKey());
		}
		if (request.getId() != null)
			synchronized (graphs) {
				graphs.put(request.getId(), graph);
				lastTrades.put(request.getId(), trades);
			}
		EyeRecord reply = new EyeRecord();
		for (Map.Entry<String, Object> e : request.getEntries())
			reply.set(e.getKey(), e.getValue());
		reply.set("backtestGraph", graph);
		reply.set("tradeTable", trades);
		return reply;
	}

	/** the trades of the screen's last backtest, or null */
	EyeTable trades(long id) {
		synchronized (graphs) {
			return lastTrades.get(id);
		}
	}

	synchronized EyeRecord list(String user) {
		EyeTable listings = new EyeTable();
		listings.addColumnNames("status", "label", "message");
		for (Map.Entry<String, Task> e : tasks.getOrDefault(user, Map.of()).entrySet())
			listings.addRow(e.getValue().status.name(), e.getKey(), e.getValue().message);
		EyeRecord reply = new EyeRecord();
		reply.set("listings", listings);
		return reply;
	}

	/** a task under the request's label, replacing one of the same label, run after its wait */
	synchronized EyeRecord add(String user, EyeRecord request) {
		Task task = new Task();
		tasks.computeIfAbsent(user, u -> new LinkedHashMap<>()).put(request.getLabel(), task);
		long waiting = Long.getLong("standin.backgroundSeconds", 5);
		executor.submit(() -> {
			try {
				Thread.sleep(waiting * 1000);
				task.result = compute(request);
				task.status = Status.ready;
			} catch (RuntimeException | InterruptedException e) {
				task.message = e.getMessage();
				task.status = Status.error;
			}
		});
		return new EyeRecord();
	}

	/** one label, or all of the user's for null */
	synchronized EyeRecord remove(String user, String label) {
		Map<String, Task> mine = tasks.getOrDefault(user, new HashMap<>());
		if (label == null)
			mine.clear();
		else
			mine.remove(label);
		return new EyeRecord();
	}

	/** the result of a finished task */
	synchronized EyeRecord launch(String user, String label) {
		Task task = tasks.getOrDefault(user, Map.of()).get(label);
		if (task == null || task.status != Status.ready)
			throw new PlayServer.Reply(411, "The backtest " + label + " is not ready");
		return task.result;
	}

	/** periods of the last backtest of the screen, as the capture writes them: alpha, beta, win% */
	String summary(String id) {
		EyeTable graph;
		synchronized (graphs) {
			graph = graphs.get(Long.valueOf(id));
		}
		if (graph == null)
			throw new PlayServer.Reply(404, "No backtest summary for " + id);
		StringBuilder b = new StringBuilder("<div class='backtest-data'> <h3> Backtest as of " + ObjectUtil.format(new Date())
				+ "</h3><table class='data-table'><tr><th/> <th title='Daily Alpha'>Alpha <br><span style='color:#33333;'>"
				+ "<sub>(annual)</sub></span></th><th>Beta</th><th title='Percentage months that this strategy beat the S&P 500'>"
				+ "Win%</th></tr>");
		Date start = graph.getDate(0, 0), end = graph.getDate(graph.getRowCount() - 1, 0);
		Object[][] periods = { { "-3m", DateUtil.addMonths(end, -3) }, { "-1y", DateUtil.addYears(end, -1) },
				{ "-5y", DateUtil.addYears(end, -5) } };
		for (Object[] period : periods) {
			Date from = (Date) period[1];
			if (from.before(start))
				continue;
			// daily returns of the strategy (0) and SPY (1) from the cumulative percents
			List<double[]> daily = new ArrayList<>();
			int won = 0, months = 0, month = -1;
			double[] monthStart = null, previous = null;
			for (int row = 0; row < graph.getRowCount(); row++) {
				Date date = graph.getDate(row, 0);
				double[] now = { graph.getDouble(row, 1), graph.getDouble(row, 2) };
				if (date.before(from))
					continue;
				if (previous != null)
					daily.add(new double[] { growth(previous[0], now[0]) - 1, growth(previous[1], now[1]) - 1 });
				if (monthOf(date) != month) {
					if (monthStart != null) {
						months++;
						if (growth(monthStart[0], previous[0]) > growth(monthStart[1], previous[1]))
							won++;
					}
					month = monthOf(date);
					monthStart = previous == null ? now : previous;
				}
				previous = now;
			}
			double ms = 0, mm = 0, cov = 0, var = 0;
			for (double[] r : daily) {
				ms += r[0] / daily.size();
				mm += r[1] / daily.size();
			}
			for (double[] r : daily) {
				cov += (r[0] - ms) * (r[1] - mm);
				var += (r[1] - mm) * (r[1] - mm);
			}
			double beta = var == 0 ? 0 : cov / var, alpha = (ms - beta * mm) * 252 * 100;
			b.append("<tr><td><a href='REPORT_URL/" + id + "/report" + period[0] + ".html' title='see report from "
					+ DateUtil.format(from, end) + "'>" + ((String) period[0]).replace("-", "") + "  </a></td>");
			b.append("<td>" + NumberUtil.formatAsPercent(alpha) + "</td><td>" + NumberUtil.formatDecimal(beta, 2) + "</td><td>"
					+ NumberUtil.formatAsPercent(months == 0 ? 0.0 : 100.0 * won / months) + "</td></tr>");
		}
		return b.append("</table>").toString();
	}

	/** growth factor between two cumulative percents */
	private static double growth(double from, double to) {
		return (100 + to) / (100 + from);
	}

	/** per ticker id, its closes by date */
	private Map<String, TreeMap<Date, Double>> closes() {
		Map<String, TreeMap<Date, Double>> closes = new LinkedHashMap<>();
		for (String id : store.prices.ids())
			closes.put(id, new TreeMap<>(store.prices.closes(id)));
		return closes;
	}

	private String spyId() {
		EyeTable tickers = (EyeTable) store.data.require("tickers");
		for (int i = 0; i < tickers.getRowCount(); i++)
			if ("SPY".equals(tickers.getValueAt(i, "Ticker")))
				return (String) tickers.getValueAt(i, 0);
		throw new IllegalStateException("no SPY in the stand-in's tickers");
	}

	/** ends a trade on the date with its percent change and the trading days it was held */
	private static void close(Object[] trade, Date date, TreeMap<Date, Double> closes) {
		trade[2] = date;
		trade[3] = change(closes, (Date) trade[1], date);
		trade[4] = held(closes, (Date) trade[1], date);
	}

	/** the trading days after from up to to (none when from is after to, as for an order after the last close) */
	static int held(NavigableMap<Date, Double> closes, Date from, Date to) {
		return from.after(to) ? 0 : closes.subMap(from, false, to, true).size();
	}

	private static double change(TreeMap<Date, Double> closes, Date from, Date to) {
		return (closes.floorEntry(to).getValue() / closes.get(from) - 1) * 100;
	}

	private static int monthOf(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		return cal.get(Calendar.YEAR) * 12 + cal.get(Calendar.MONTH);
	}
}
