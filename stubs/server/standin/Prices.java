package standin;

import eye.transfer.EyeTable;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

/**
 * Part of the stand-in server (standin.PlayServer): the daily prices it holds, generated, not real. Each row of
 * the seed table (TickerId, start price, annual drift and volatility in percent, mean daily volume, shares) gives a
 * fixed pseudo-random walk of closes and volumes, with the market cap (close times shares), on the weekdays from
 * FIRST_DAY to today; the same seeds give the same prices on every run.
 */
class Prices {
	static final LocalDate FIRST_DAY = LocalDate.of(2012, 1, 3);
	static final String CLOSE = "Close", VOLUME = "Volume", MARKET_CAP = "MarketCap";
	private static final double DAYS_A_YEAR = 252;

	/** by ticker id, by column, the dated values */
	private final Map<String, Map<String, NavigableMap<Date, Double>>> byTicker = new LinkedHashMap<>();

	Prices(EyeTable seeds) {
		for (int i = 0; i < seeds.getRowCount(); i++) {
			String id = (String) seeds.getValueAt(i, "TickerId");
			double close = seeds.getDoubleAt(i, "start"), volume = seeds.getDoubleAt(i, "volume"), shares = seeds.getDoubleAt(i, "shares");
			double drift = seeds.getDoubleAt(i, "drift") / 100 / DAYS_A_YEAR;
			double sigma = seeds.getDoubleAt(i, "volatility") / 100 / Math.sqrt(DAYS_A_YEAR);
			Random random = new Random(id.hashCode());
			NavigableMap<Date, Double> closes = new TreeMap<>(), volumes = new TreeMap<>(), caps = new TreeMap<>();
			for (LocalDate day = FIRST_DAY; !day.isAfter(LocalDate.now()); day = day.plusDays(1)) {
				if (day.getDayOfWeek() == DayOfWeek.SATURDAY || day.getDayOfWeek() == DayOfWeek.SUNDAY)
					continue;
				Date date = toDate(day);
				closes.put(date, Math.round(close * 100) / 100.0);
				caps.put(date, closes.get(date) * shares);
				volumes.put(date, (double) Math.round(volume * Math.exp(0.3 * random.nextGaussian())));
				close *= Math.exp(drift - sigma * sigma / 2 + sigma * random.nextGaussian());
			}
			Map<String, NavigableMap<Date, Double>> columns = new LinkedHashMap<>();
			columns.put(CLOSE, closes);
			columns.put(VOLUME, volumes);
			columns.put(MARKET_CAP, caps);
			byTicker.put(id, columns);
		}
	}

	static Date toDate(LocalDate day) {
		return Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant());
	}

	/** the ids of the tickers with prices */
	Set<String> ids() {
		return byTicker.keySet();
	}

	/** the ticker's closes by day, empty for a ticker without prices */
	NavigableMap<Date, Double> closes(String id) {
		return column(id, CLOSE);
	}

	NavigableMap<Date, Double> volumes(String id) {
		return column(id, VOLUME);
	}

	/** Close, Volume or MarketCap */
	NavigableMap<Date, Double> column(String id, String column) {
		Map<String, NavigableMap<Date, Double>> columns = byTicker.get(id);
		return columns == null ? Collections.emptyNavigableMap() : Collections.unmodifiableNavigableMap(columns.get(column));
	}

	/** the value on the day or the last day before it, or null */
	static Double on(NavigableMap<Date, Double> series, Date day) {
		Map.Entry<Date, Double> e = series.floorEntry(day);
		return e == null ? null : e.getValue();
	}

	/** the last day with prices */
	Date lastDay() {
		Date last = null;
		for (String id : ids())
			if (last == null || closes(id).lastKey().after(last))
				last = closes(id).lastKey();
		return last;
	}
}
