package standin;

import eye.EyeConstants;
import eye.prop.OpType;
import eye.transfer.EyeRecord;
import eye.transfer.EyeTable;
import eye.transfer.EyeType;
import eye.util.DateUtil;
import eye.util.InputStreamUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The stand-in's data: accounts, stored records, remote log reports, the ticker metadata, prices and treasury yields. */
class Store {
	private static final int FIRST_YEAR = 1995, LAST_YEAR = 2019;
	/** the client refuses a metadata file shorter than this (FetchService.getCachedToday) */
	private static final int MIN_DOWNLOAD = 10000;

	final EyeRecord data = EyeRecord.load(InputStreamUtil.loadResource(Store.class, "standin-data.yaml.txt"));
	final Prices prices = new Prices((EyeTable) data.require("priceSeeds"));
	final List<EyeRecord> remoteLogs = new ArrayList<>();
	/** the record types the Explorer opens a page for (NavService.createPage); getHome lists only these */
	static final Set<String> OPENED = Set.of("pickFilter", "stockPick", "tradingModel", "watchlist", "macro", "course", "homework", "portfolio",
			"account");
	final Backtester backtests = new Backtester(this);

	@SuppressWarnings("unchecked")
	List<EyeRecord> list(String key) {
		return (List<EyeRecord>) data.require(key);
	}

	synchronized EyeRecord findAccount(String name) {
		for (EyeRecord account : list("accounts"))
			if (account.getName().equals(name))
				return account;
		return null;
	}

	/** the account record without its password */
	synchronized EyeRecord account(String user) {
		EyeRecord reply = new EyeRecord();
		for (Map.Entry<String, Object> e : findAccount(user).getEntries())
			if (!e.getKey().equals("password"))
				reply.set(e.getKey(), e.getValue());
		return reply;
	}

	/** the records of the user and the shared ones: col 3 the id, col 4 the type name */
	synchronized EyeRecord home(String user) {
		EyeTable home = new EyeTable();
		home.addColumnNames("label", "description", "account", "id", "type", "internal");
		for (EyeRecord r : list("records")) {
			String account = (String) r.get("account");
			if ((account.equals(user) || account.equals(EyeConstants.GLOBAL)) && OPENED.contains(r.get("type")))
				home.addRow(r.getLabel(), r.getDescription(), account, r.getId(), r.get("type"), r.get("internal", false));
		}
		EyeRecord reply = new EyeRecord();
		reply.set("home", home);
		return reply;
	}

	synchronized EyeRecord remoteLog(String user, EyeRecord report) {
		remoteLogs.add(report);
		System.out.println("remoteLog from " + user + " " + report.get("errorLevel") + ": " + report.get("clientError"));
		return new EyeRecord();
	}

	EyeRecord backtestList(String user) {
		return backtests.list(user);
	}

	/** server-down.html, treasury_yields.yaml.txt, or company_metadata{,_average_daily_volume,_ticker_table}{,_testing}.yaml.txt */
	String download(String name) {
		if (name.equals("server-down.html"))
			return (String) data.require("server-down");
		if (name.equals("treasury_yields.yaml.txt")) {
			EyeRecord reply = new EyeRecord();
			reply.set("treasury", data.require("treasury"));
			return reply.toYaml();
		}
		String kind = name.replace("_testing", "");
		EyeTable table;
		if (kind.equals("company_metadata.yaml.txt"))
			table = (EyeTable) data.require("tickers");
		else if (kind.equals("company_metadata_ticker_table.yaml.txt"))
			table = (EyeTable) data.require("tickerTable");
		else if (kind.equals("company_metadata_average_daily_volume.yaml.txt"))
			table = averageDailyVolume();
		else
			throw new PlayServer.Reply(404, "No download " + name);
		EyeRecord reply = new EyeRecord();
		reply.set("tickers", table);
		String text = reply.toYaml();
		return text.length() >= MIN_DOWNLOAD ? text : text + "#" + " padding".repeat(MIN_DOWNLOAD / 8);
	}

	/** per ticker, the mean daily volume of each year in the prices held, 0 for a year without prices */
	private EyeTable averageDailyVolume() {
		EyeTable tickers = (EyeTable) data.require("tickers");
		EyeTable table = new EyeTable();
		table.useIndex = true;
		table.addColumn("id", EyeType.String);
		for (int year = FIRST_YEAR; year <= LAST_YEAR; year++)
			table.addColumn("AverageDailyVolume_" + year, EyeType.Float);
		for (int i = 0; i < tickers.getRowCount(); i++) {
			Object[] row = new Object[table.getColumnCount()];
			row[0] = tickers.getValueAt(i, 0);
			int[] days = new int[row.length];
			double[] volume = new double[row.length];
			for (Map.Entry<Date, Double> day : prices.volumes((String) row[0]).entrySet()) {
				int col = DateUtil.getYear(day.getKey()) - FIRST_YEAR + 1;
				if (col < row.length) {
					days[col]++;
					volume[col] += day.getValue();
				}
			}
			for (int c = 1; c < row.length; c++)
				row[c] = days[c] == 0 ? 0.0 : volume[c] / days[c];
			table.addRow(row);
		}
		return table;
	}

	/** the props table ClientPropService reads: the price columns and the metadata columns held */
	synchronized EyeRecord props() {
		EyeTable props = new EyeTable();
		props.addColumns("name:String,label:String,description:String,type:String");
		for (String column : new String[] { Prices.CLOSE, Prices.VOLUME })
			props.addRow(column, column, "The daily " + column.toLowerCase() + " of the stock", OpType.numOp.name());
		List<String> columns = ((EyeTable) data.require("tickers")).getColumnNames();
		for (String column : columns.subList(1, columns.size())) {
			String label = column.replaceAll("(?<=[a-z])(?=[A-Z])", " ");
			props.addRow(column, label, "The " + label.toLowerCase() + " of the stock, from its metadata",
					(column.endsWith("Date") ? OpType.dateOp : OpType.stringOp).name());
		}
		EyeRecord reply = new EyeRecord();
		reply.set("props", props);
		return reply;
	}
}
