package standin;

import eye.EyeConstants;
import eye.transfer.EyeRecord;
import eye.transfer.EyeTable;
import eye.util.DateUtil;
import eye.util.InputStreamUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The stand-in's data: accounts, stored records, remote log reports and the ticker metadata. */
class Store {
	private static final int FIRST_YEAR = 1995, LAST_YEAR = 2019;
	/** the client refuses a metadata file shorter than this (FetchService.getCachedToday) */
	private static final int MIN_DOWNLOAD = 10000;

	final EyeRecord data = EyeRecord.load(InputStreamUtil.loadResource(Store.class, "standin-data.yyml.txt"));
	final List<EyeRecord> remoteLogs = new ArrayList<>();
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
			if (account.equals(user) || account.equals(EyeConstants.GLOBAL))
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

	/** server-down.html, or company_metadata{,_average_daily_volume,_ticker_table}{,_testing}.yyml.txt */
	String download(String name) {
		if (name.equals("server-down.html"))
			return (String) data.require("server-down");
		String kind = name.replace("_testing", "");
		EyeTable table;
		if (kind.equals("company_metadata.yyml.txt"))
			table = (EyeTable) data.require("tickers");
		else if (kind.equals("company_metadata_ticker_table.yyml.txt"))
			table = (EyeTable) data.require("tickerTable");
		else if (kind.equals("company_metadata_average_daily_volume.yyml.txt"))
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
		EyeTable tickers = (EyeTable) data.require("tickers"), prices = (EyeTable) data.require("prices");
		EyeTable table = new EyeTable();
		table.useIndex = true;
		table.addColumnNames("id");
		for (int year = FIRST_YEAR; year <= LAST_YEAR; year++)
			table.addColumnNames("AverageDailyVolume_" + year);
		for (int i = 0; i < tickers.getRowCount(); i++) {
			Object[] row = new Object[table.getColumnCount()];
			row[0] = tickers.getValueAt(i, 0);
			int[] days = new int[row.length];
			double[] volume = new double[row.length];
			for (int p = 0; p < prices.getRowCount(); p++)
				if (row[0].equals(prices.getValueAt(p, "TickerId"))) {
					int col = DateUtil.getYear(prices.getDate(p, "Date")) - FIRST_YEAR + 1;
					days[col]++;
					volume[col] += prices.getDoubleAt(p, "Volume");
				}
			for (int c = 1; c < row.length; c++)
				row[c] = days[c] == 0 ? 0.0 : volume[c] / days[c];
			table.addRow(row);
		}
		return table;
	}
}
