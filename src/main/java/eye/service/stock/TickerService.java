/*
 * Loads a remote company-metadata table of stock tickers and resolves symbols, ticker ids,
 * SYMBOL@YEAR strings and company names to Ticker objects. get() returns the started global
 * instance, and ready() runs init() and doInit() to fill tickers and tickersById before any
 * lookup. The symbol maps, the company-word index and the volume table are built lazily on first
 * use from tickersById. Ambiguous matches go through chooseBest, which filters by activity on a
 * date and then picks the highest average daily volume. Ticker wraps one table row and parses its
 * begin and end dates on demand, with 60 days of slack at each end.
 */
package eye.service.stock;

import com.google.common.base.Stopwatch;
import com.google.common.collect.HashMultimap;

import eye.service.ConnectionService;
import eye.service.EyeService;
import eye.service.ServiceEnv;
import eye.service.ServiceUtil;
import eye.transfer.DiskCacheService;
import eye.transfer.EyeRecord;
import eye.transfer.EyeTable;
import eye.transfer.FetchService;
import eye.transfer.HttpConnectionService;
import eye.util.DateUtil;
import eye.util.ExceptionUtil;
import eye.util.HasAliases;
import eye.util.HasId;
import eye.util.Namable;
import eye.util.NamedMap;
import eye.util.PrettyPrintable;
import eye.util.StopWatch;
import eye.util.StringUtil;
import eye.util.UserException;
import eye.util.collection.ListUtil;
import eye.util.logging.Log;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.SetUtils;
import org.apache.commons.collections4.multimap.ArrayListValuedHashMap;
import org.apache.commons.lang3.StringUtils;

public class TickerService extends EyeService {
	public static String ROW_ID = "row-id";
	public static final String CAT_INDEX = "cat-index";
	/**
	 * Set to true only by useStrict() inside the constructor's assert, so it is true only when
	 * assertions are enabled; while true, getTickerById does not fall back to guessing from an
	 * id's symbol part.
	 */
	public static boolean USE_STRICT_IDS;
	/**
	 * Cleared by getTickerRow before it replaces the service, so getTable then fetches a fresh
	 * copy instead of today's cached one; nothing in this class sets it back to true.
	 */
	private static boolean USE_CACHED_TICKERS = true;
	/**
	 * Limits the reloads in getTickerRow to at most one per 30 minutes across all instances.
	 */
	private static Stopwatch lastCheckedTickers;
	/**
	 * Column positions in a ticker row
	 */
	protected static final int SYMBOL_INDEX = 1;
	protected static final int BEGIN_INDEX = 2;
	protected static final int END_INDEX = 3;
	protected static final int COMPANY_INDEX = 4;
	protected static final int SECTOR_INDEX = 5;
	protected static final int INDUSTRY_INDEX = 6;
	protected static final int COUNTRY_INDEX = 7;
	protected static final int EXCHANGE_INDEX = 8;
	protected static final int DESCRIPTION_INDEX = 9;
	/**
	 * One primary ticker per symbol: the first in table order, plus shadows for extra symbols that
	 * no table row claims.
	 */
	private NamedMap<Ticker> tickersBySymbol;
	/**
	 * Keeps table row order, which decides which ticker becomes primary for a shared symbol.
	 */
	private HashMap<String, Ticker> tickersById;
	/** id,symbol,begin,end,company,sector,industry,country,exchange,description */
	public EyeTable tickers;
	/**
	 * Every ticker that ever used a symbol, including delisted shadows; filled together with
	 * tickersBySymbol.
	 */
	private ArrayListValuedHashMap<String, Ticker> allTickersBySymbol;
	private EyeTable tickersbyVolume;
	private HashMap<String, String> extraSymbolNames;
	/**
	 * Maps each normalized word of a company name to the tickers whose name contains it.
	 */
	private HashMultimap<String, Ticker> byCompany;
	/**
	 * Rows of id, symbol, begin and end, each giving a ticker another symbol for a date range.
	 */
	private EyeTable extraTickers;

	public TickerService() {
		useLazyInit = true;
		globalService = true;
		// useStrict() always returns true, so this assert only serves to set USE_STRICT_IDS when
		// assertions run.
		assert useStrict();
	}

	public static TickerService get() {
		TickerService inst = ServiceUtil.getServiceIfStarted(TickerService.class);
		if (inst == null) {
			assert !USE_LAZY_INIT || ServiceUtil.checkWait();
			inst = ServiceUtil.requireService(TickerService.class);
		}
		// A service can be started with its table still unloaded; ready() forces init, and an
		// instance that is still null or empty is closed before throwing so that it is not handed
		// out unusable.
		if (inst.tickers == null) {
			inst.ready();
			if (inst.tickers == null) {
				inst.close();
				throw new IllegalStateException("Why are tickers null?");
			}
			if (inst.tickers.getRowCount() == 0) {
				inst.close();
				throw new IllegalStateException("Why are tickers null?");
			}
		}
		return inst;
	}

	/**
	 * Converts a ticker symbol to its id. Null safe
	 */
	public static String normalize(String tickerId) {
		// Null and any string containing an underscore come back unchanged; anything else goes
		// through getTickerBySymbol, which also accepts "s-" ids, and must resolve to a ticker.
		if (tickerId != null && !tickerId.contains("_")) {
			TickerService ticks = TickerService.get();
			assert ticks != null;
			Ticker old = ticks.getTickerBySymbol(tickerId);
			assert old != null : "Cannot find ticker id " + tickerId;
			return old.getId();
		}
		return tickerId;
	}

	public static String removeFillerWordsAndLowerCase(String company) {
		// The surrounding spaces let space-delimited fillers match the first and last word. The
		// order matters: "The Coca-Cola Company, Inc." becomes "coca cola company", because "
		// company " is tried while the comma still follows it and only "inc" is removed.
		// Replacements without spaces, such as "holdings" or "-", act inside words too.
		company = (" " + company + " ").toLowerCase();
		company = company.replace(" and ", " ");
		company = company.replace(" & ", " ");
		company = company.replace(".", " ");
		company = company.replace("'", "");
		company = company.replace("-", " ");
		company = company.replace(" of ", " ");
		company = company.replace(" companies", " ");
		company = company.replace(" corp ", " ");
		company = company.replace(" co ", " ");
		company = company.replace(" inc ", " ");
		company = company.replace(" company ", " ");
		company = company.replace(" corp ", " ");
		company = company.replace(" inc ", " ");
		company = company.replace(",", " ");
		company = company.replace(" the ", " ");
		company = company.replace(" incorporated ", " ");
		company = company.replace(" corporation ", " ");
		company = company.replace(" corp ", " ");
		company = company.replace(" international ", " ");
		company = company.replace(" intl ", " ");
		company = company.replace(" group ", " ");
		company = company.replace(" ltd ", " ");
		company = company.replace("holdings", " ");
		company = company.replace("holding", " ");
		company = company.replace("enterprises", "");
		company = company.trim();
		return company;
	}

	/**
	 * Prints the tickers whose highest average daily volume is below 5000
	 */
	public static void reportOnVolume(EyeTable t) {
		int out = 0;
		int none = 0;
		// Column 0 holds the ticker id and every other column holds a volume; only positive values
		// count toward a row's maximum.
		for (int rowId = 0; rowId < t.getRowCount(); rowId++) {
			double max = 0;
			for (int i = 1; i < t.getColumnCount(); i++) {
				double val = t.getDouble(rowId, i);
				if (val > 0) {
					max = Math.max(max, val);
				}
			}
			if (max < 5000) {
				String tickerId = (String) t.getValueAt(rowId, 0);
				Ticker tick = get().getTickerById(tickerId);
				if (tick == null) {
					System.out.println("Missing company");
				} else {
					System.out.println("For " + tick.getCompany());
				}
				System.out.println(t.toPrettyStringRow(rowId, false));
				out++;
				// none counts the printed rows whose volumes were all zero or negative.
				if (max == 0)
					none++;
			}
		}
		System.out.println("can eliminate " + out + " out of " + t.getRowCount() + ". No values at all for " + none + " tickers");
	}

	/**
	 * quick and dirty guess. Favor active, then volume
	 */
	public Ticker chooseBest(List<Ticker> possibleCompanies, Date date) {
		// A single candidate is returned even when it is not active on the date.
		if (possibleCompanies.size() == 1) {
			return possibleCompanies.get(0);
		}
		if (possibleCompanies.size() == 0) {
			return null;
		}
		if (date == null) {
			// Without a date the first non-delisted candidate in list order wins, and the first
			// candidate is used when all are delisted.
			for (int i = 0; i < possibleCompanies.size(); i++) {
				if (!possibleCompanies.get(i).isDelisted()) {
					return possibleCompanies.get(i);
				}
			}
			return possibleCompanies.get(0);
		}
		// Activity uses the 60-day slack from Ticker.isActiveOn, so a ticker listed shortly after
		// the date can still qualify.
		ArrayList<Ticker> active = new ArrayList<TickerService.Ticker>();
		for (Ticker t : possibleCompanies) {
			if (t.isActiveOn(date)) {
				active.add(t);
			}
		}
		if (active.size() == 0) {
			return null;
		}
		if (active.size() == 1) {
			return active.get(0);
		}
		Ticker found = null;
		// Starting at -1 means a candidate with zero volume still gets picked, and the strict
		// comparison keeps the earliest candidate on a tie.
		double vol = -1;
		for (Ticker t : active) {
			double dailyVolOnDate = getVolume(t, date);
			if (dailyVolOnDate > vol) {
				vol = dailyVolOnDate;
				found = t;
			}
		}
		return found;
	}

	/**
	 * Builds all lazily created lookup tables up front
	 */
	public void eagerSetup() {
		ready();
		ensureByCompanyMap();
		ensureTickersBySymbol();
		ensureTickersbyVolume();
	}

	public void ensureByCompanyMap() {
		// Every word of each normalized company name indexes the ticker; HashMultimap ignores
		// repeated word and ticker pairs, and tickersById must already exist, as it does after
		// doInit.
		if (byCompany == null) {
			byCompany = HashMultimap.create();
			for (Ticker t : tickersById.values()) {
				String company = removeFillerWordsAndLowerCase(t.getCompany());
				for (String word : company.split(" +")) {
					if (StringUtil.hasContent(word)) {
						byCompany.put(word, t);
					}
				}
			}
			// former company names
			addCompanyName("Hewlett Packard", "s-HPQ-2O2");
			addCompanyName("United Technologies Corporation", "s-RTX-5NO");
		}
	}

	public void fillPrefixKeys(String filter, List result, int maxSize) {
		// Builds the symbol map on the first call.
		ensureTickersBySymbol().fillPrefixKeys(filter, result, maxSize);
	}

	/**
	 * get all who have ever been associated with this symbol
	 */
	public List<Ticker> getAllTickersForSymbol(String symbol) {
		// allTickersBySymbol is only created inside ensureTickersBySymbol, so that call must come
		// first.
		ensureTickersBySymbol();
		return allTickersBySymbol.get(symbol);
	}

	/**
	 * Additional symbols mapped to ticker ids
	 */
	public HashMap<String, String> getExtraSymbolMap() {
		// Built once on first use. Keys are symbols and values are ticker ids, and several symbols
		// may share one id. createAllTickersBySymbol also accepts a plain symbol as a value.
		if (extraSymbolNames == null) {
			extraSymbolNames = new HashMap<String, String>();

			extraSymbolNames.put("BLY", "s-BYI-9E");
			extraSymbolNames.put("GOOG", "s-GOOGL-2HD");
			extraSymbolNames.put("C", "s-C-9MRR");
			extraSymbolNames.put("CITI", "s-C-1A2");
			extraSymbolNames.put("CCI", "s-C-1A2");
			extraSymbolNames.put("RBD", "s-NWL-3WA");
			extraSymbolNames.put("IHRT", "s-CCU-1B3");
			extraSymbolNames.put("YHOO", "s-AABA-613");
			extraSymbolNames.put("ANV", "s-ETN-1UX");
			extraSymbolNames.put("CSC", "s-DXC-1FM");
			extraSymbolNames.put("RD", "s-RYDAF-CILS");
			extraSymbolNames.put("VAL", "s-VALPQ-1Z0");
			extraSymbolNames.put("RSH", "s-TAN-4L0");
			extraSymbolNames.put("WFR", "s-SUNEQ-3DE");
			extraSymbolNames.put("SLE", "s-HSH-4TX");
			extraSymbolNames.put("SAI", "s-SAIC-ZJQE");
			extraSymbolNames.put("MOLX", "s-MOLXA-645");
			extraSymbolNames.put("DNR", "s-DNRCQ-1KRPH");
			extraSymbolNames.put("WIN", "s-WINMQ-5PO");
		}
		return extraSymbolNames;
	}

	/**
	 * Tickers whose company name contains every word of the given name, or null
	 * if there are none
	 */
	public Set<Ticker> getPossibleCompanies(String companyName) {

		// The name is normalized exactly as the index keys were, so that both sides have the same
		// words.
		String[] words = removeFillerWordsAndLowerCase(companyName).split(" +");
		if (words.length == 0)
			return null;
		ensureByCompanyMap();
		Set result = null;
		for (String word : words) {
			// The running result is narrowed word by word, so "coca cola" returns only tickers
			// indexed under both "coca" and "cola"; an empty result ends the loop early with null.
			Set<Ticker> matches = byCompany.get(word);
			if (result == null) {
				result = matches;
			} else {
				result = SetUtils.intersection(matches, result);
			}
			if (result == null || result.size() == 0)
				return null;
		}
		return result;
	}

	public double getRealTimePrice(Ticker t, boolean throwOnError) {
		// With throwOnError false, any failure becomes NaN; only errors that UserException does
		// not treat as expected are logged, so callers must test with Double.isNaN.
		try {
			return RealTimePriceService.get().getRealTimePrice(t);
		} catch (Throwable e) {
			if (throwOnError) {
				throw ExceptionUtil.wrap(e);
			} else {
				if (!UserException.isExpected(e)) {
					Log.warning("while parsing " + t.getSymbol() + "\n", e);
				}
				return Double.NaN;
			}
		}
	}

	public Ticker getTickerByCompany(String company, Date date) {
		ready();
		Set<Ticker> possibleCompanies = getPossibleCompanies(company);
		if (possibleCompanies == null) {
			return null;
		}
		// The matches come from a set, so the list order is not defined, and chooseBest's
		// list-order rules for a missing date depend on it.
		return chooseBest(new ArrayList<Ticker>(possibleCompanies), date);
	}

	public Ticker getTickerById(String tickerId) {
		ready();
		if (tickerId == null)
			return null;
		// Asserts may be disabled, so the checks below still cover an id that does not start with
		// "s-".
		assert tickerId.startsWith("s-") : tickerId + " is not valid";
		assert tickersById.size() > 0;
		assert tickers != null : "Tickers should never by null";
		if (StringUtil.isEmpty(tickerId))
			return null;
		Ticker t = tickersById.get(tickerId);
		if (t == null) {
			// fall back to the symbol part of the id unless ids are strict
			if (tickerId != null && tickerId.startsWith("s-")) {
				if (USE_STRICT_IDS)
					return null;
				// Falls back to the symbol between the hyphens, which yields the ticker that
				// currently holds that symbol and not necessarily the one the id named.
				return guessTickerFromId(tickerId, null);
			} else {
				return null;
			}
		} else {
			return t;
		}
	}

	/**
	 * Accepts a symbol, a ticker id, or SYMBOL@YEAR
	 */
	public Ticker getTickerBySymbol(String symbol) {
		ready();
		ensureTickersBySymbol();
		if (symbol.contains("@")) {
			// The -1 limit keeps empty parts, so a string such as "ABC@" still fails the year
			// check below instead of indexing past the array.
			String[] parts = symbol.split("[@]", -1);
			if (parts.length > 2) {
				throw new UserException("Sorry, do not yet support multiple modifiers of tickers.", true);
			}
			// the modifier must be a year
			String datePart = parts[1];
			if (!datePart.matches("[1,2]\\d\\d\\d")) {
				throw new UserException("Cannot parse " + symbol, true);
			} else {
				Date when = DateUtil.parseUserDate(datePart);
				// For example "abc@2005" looks up "ABC" among the tickers active on the date
				// parsed from the year.
				return getTickerOnDate(parts[0].toUpperCase(), when);
			}
		}
		assert tickers != null;
		if (StringUtil.isEmpty(symbol)) {
			return null;
		}
		// Exact lookup happens only for all-uppercase symbols longer than one character;
		// StringUtils.isAllUpperCase is false for any non-letter, so a symbol with a dot, a
		// lowercase symbol or a single letter goes through NamedMap.getAnyMatch on the uppercased
		// text.
		if (isTicker(symbol)) {
			if (symbol.length() > 1 && StringUtils.isAllUpperCase(symbol)) {
				return ensureTickersBySymbol().get(symbol.toUpperCase());
			} else {
				String upper = symbol.toUpperCase();
				return ensureTickersBySymbol().getAnyMatch(upper);
			}
		} else {
			return getTickerById(symbol);
		}
	}

	/**
	 * Never returns null: an unknown id produces a readable message containing the id.
	 */
	public String getTickerName(String tickerId) {
		ready();
		Ticker tick = getTickerById(tickerId);
		if (tick == null) {
			return "Unknown ticker id:" + tickerId;
		} else {
			return tick.getSymbol();
		}
	}

	public Ticker getTickerOnDate(String symbolIdLikeSymbol, Date date) {
		// Checks every ticker that ever held the symbol, including delisted shadows carrying their
		// own date ranges.
		List<Ticker> possible = getAllTickersForSymbol(symbolIdLikeSymbol);
		if (possible == null)
			return null;
		List<Ticker> better = new ArrayList<TickerService.Ticker>();
		for (Ticker ticker : possible) {
			if (ticker.isActiveOn(date)) {
				better.add(ticker);
			}
		}
		// Several tickers active on the same date are settled by volume in chooseBest.
		if (better.size() > 1) {
			return chooseBest(better, date);
		} else if (better.size() == 1) {
			return better.get(0);
		}
		return null;
	}

	public Object[] getTickerRow(String id) {
		// A missing row may mean the cached table is out of date, so a miss triggers a reload of
		// the whole service.
		Object[] row = tickers.getRowById(id);
		if (row == null) {
			try {
				// Setting the stopwatch before the replacement means the retry on the new service
				// finds it fresh and returns its own result instead of reloading again.
				if (lastCheckedTickers == null || lastCheckedTickers.elapsed(TimeUnit.MINUTES) > 30) {
					Log.info("Reset Ticker Service due to unknown row and checked last " + lastCheckedTickers);
					lastCheckedTickers = Stopwatch.createStarted();
					USE_CACHED_TICKERS = false;
					ServiceUtil.suppressNextWaitCheck();
					HttpConnectionService.SUPRESS_EVENT_THREAD_WARNING = true;

					// Replaces the global service with a fresh instance, which now bypasses the
					// daily cache, and repeats the lookup on it.
					return ServiceUtil.replaceService(new TickerService(), true).getTickerRow(id);
				}
			} catch (Throwable e) {
				// Any reload failure is reported and the original null row is returned; the
				// finally block restores the warning flag in all cases.
				ServiceEnv.adminReport(e);
			} finally {
				HttpConnectionService.SUPRESS_EVENT_THREAD_WARNING = false;
			}
		}
		return row;
	}

	public Collection<Ticker> getTickers() {
		ready();
		return tickersById.values();
	}

	public double getVolume(Ticker t, Date onDate) {
		String tickerId = t.getId();
		EyeTable volumes = ensureTickersbyVolume();
		// Tickers without a volume row count as zero; only ids with no digit are expected to have
		// one, so only those are logged.
		if (volumes.getRowById(tickerId) == null) {
			if (!tickerId.matches(".*\\d.*")) {
				Log.severe(t.toHandle() + tickerId + " should have a volume row");
			}
			return 0;
		}
		int era;
		// Clamps the year to the columns the table holds: a missing date uses 2000, years before
		// 1995 use 1995 and 2020 uses 2019, so a 1990 date reads column "1995"; later years are
		// used as they are.
		if (onDate == null) {
			era = 2000;
		} else {
			era = DateUtil.getYear(onDate);
			if (era < 1995)
				era = 1995;
			if (era == 2020) {
				era = 2019;
			}
		}
		return ((Number) volumes.getValueById(tickerId, era + "")).doubleValue();
	}

	public Ticker guessBySymbolAndCompany(String symbol, String desc, Date when) {
		// Candidates come from two sides: company-name word matches and every ticker that ever
		// held the symbol.
		Set<Ticker> safe = getPossibleCompanies(desc);
		ensureTickersBySymbol();
		List<Ticker> typo = allTickersBySymbol.get(symbol);
		if (safe == null && typo == null) {
			return null;
		} else if (safe == null) {
			return chooseBest(new ArrayList<TickerService.Ticker>(typo), when);
		} else if (typo == null) {
			return chooseBest(new ArrayList<TickerService.Ticker>(safe), when);
		} else {
			// Tickers compare by id, so a shadow and its original count as the same ticker in this
			// intersection.
			Collection overlap = CollectionUtils.intersection(safe, typo);
			if (overlap.size() > 0) {
				return chooseBest(new ArrayList<TickerService.Ticker>(overlap), when);
			} else {
				// no overlap, choose among both
				List<Ticker> combined = new ArrayList<TickerService.Ticker>(typo);
				combined.addAll(safe);
				return chooseBest(combined, when);
			}
		}
	}

	/**
	 * by symbol, then try company names
	 */
	public Ticker guessTicker(String name) {
		Ticker t = getTickerBySymbol(name);
		if (t != null) {
			return t;
		}
		return getTickerByCompany(name, null);
	}

	public Ticker guessTickerFromId(String tickerId, Date when) {
		Log.config("Cannot find " + tickerId + " switching to backup method now", "data");
		// The symbol is the text between the first and second hyphen, so "s-XYZ-12" gives "XYZ";
		// an id with fewer than two hyphens returns null.
		int start = tickerId.indexOf("-") + 1;
		int end = tickerId.indexOf("-", start);
		if (start > 0 && end > 0) {
			final String tickerSymbol = tickerId.substring(start, end);
			if (when == null)
				return getTickerBySymbol(tickerSymbol);
			return getTickerOnDate(tickerSymbol, when);

		} else {
			return null;
		}
	}

	@Override
	public boolean isCritical() {
		return true;
	}

	public boolean isTicker(String tickerId) {
		// Any string not starting with "s-" is treated as a symbol, including an empty one.
		return !tickerId.startsWith("s-");
	}

	/**
	 * Parses a comma separated list of symbols, or guesses a single ticker
	 */
	public List<Ticker> parse(String s) {
		ready();
		// A comma switches to NamedMap list parsing over the symbol map; a single name is tried as
		// a symbol first and then as a company.
		if (s.contains(",")) {
			return ensureTickersBySymbol().parseList(s, true);
		} else {
			Ticker t = guessTicker(s);
			if (t == null)
				return new ArrayList();
			return ListUtil.create(t);
		}
	}

	@Override
	public <T extends EyeService> T ready() {
		// Narrows the base readiness check by asserting that the table loaded, and returns this
		// instance typed as the caller expects.
		super.ready();
		assert tickers != null;
		return (T) this;
	}

	public Ticker requireTickerBySymbol(String symbol) {
		Ticker t = getTickerBySymbol(symbol);
		if (t == null) {
			throw new IllegalStateException(symbol + " should be a valid stock symbol");
		}
		return t;
	}

	public Ticker requireTickerOnDate(String symbolIdLikeSymbol, Date asOf) {
		String symbol = StringUtil.getPrefix(symbolIdLikeSymbol, "-");
		Ticker ticker = getTickerOnDate(symbol, asOf);
		// The two messages distinguish a symbol that existed but was inactive on the date, which
		// lists every ticker held under it, from a symbol we have no data for.
		if (ticker == null) {
			ensureTickersBySymbol();
			List<Ticker> list = allTickersBySymbol.get(symbol);
			if (!list.isEmpty()) {
				throw new UserException("Sorry, " + symbol + " was not an active ticker on " + DateUtil.displayFormat.format(asOf) + "\n We have the following tickers for that symbol: "
						+ list, true);
			} else {
				throw new UserException("Sorry, we cannot import " + symbol + ", as we don't have data for that ticker", true);
			}
		}
		return ticker;
	}

	protected void doInit() {
		StopWatch watch = new StopWatch(this, false);
		watch.start();
		// Both services must be ready before getTable can fetch through them.
		FetchService.get().ready();
		DiskCacheService.get().ready();
		watch.report("Checked services", false);

		tickers = getTable("");
		watch.report("Tickers yaml loaded", false);
		tickers.init();
		// Checks the begin-date column of the first row, as a sign that the table parsed into
		// columns.
		assert tickers.getValueAt(0, 2) != null;
		watch.report("Finished getting the data", false);
		if (tickers.getRowCount() == 0) {
			throw new IllegalStateException("Cannot start ticker service, empty table");
		}
		// rows for imported backtests
		for (int i = 1; i < 11; i++) {
			tickers.addRowWithNulls("B" + i, "B" + i, null, null, "Backtest " + i, "System", "System", "An imported Stock Screener Backtest, treated as if it is Ticker.");
		}
		createTickersById();
		watch.report("Finished populating map", false);
		// Loads the extra-symbol table at startup, so a failure to fetch it makes startup fail
		// here instead of at the first symbol lookup.
		getExtraTickersForIds();
	}

	protected EyeTable ensureTickersbyVolume() {
		if (tickersbyVolume == null) {
			EyeTable t = getTable("average_daily_volume");
			assert t.useIndex;
			assert t.getRowById("s-A-7E") != null;
			assert t.getRowCount() > 20;
			ArrayList headers = t.getColumnNames();
			// Headers are edited in place to the four characters after the prefix, so
			// "AverageDailyVolume_2005" becomes "2005", the key getVolume builds from a year;
			// column 0, the id, is skipped.
			int preface = "AverageDailyVolume_".length();
			int until = preface + 4;
			// reduce the column names to the year
			for (int i = 1; i < t.getColumnCount(); i++) {
				String year = (String) headers.get(i);
				headers.set(i, year.substring(preface, until));
			}
			tickersbyVolume = t;
		}
		return tickersbyVolume;
	}

	protected EyeTable getExtraTickersForIds() {
		if (extraTickers == null) {
			// This table is read by row position in createAllTickersBySymbol, not by id.
			extraTickers = getTable("ticker_table");
			assert !extraTickers.useIndex;
		}
		return extraTickers;
	}

	@Override
	protected void init() {
		/*
		 * retry once, the files may be in the middle of an update
		 */
		try {
			// The first failure is retried once after three seconds because the files may be
			// mid-update; a second failure propagates, and an interrupted sleep rethrows the first
			// error.
			doInit();
		} catch (Throwable e) {
			Log.info("Retrying Ticker Server startup to avoid chocking if we are in the middle of updating files");
			try {
				Thread.sleep(3000);
			} catch (InterruptedException e1) {
				throw e;
			}
			doInit();
		}
	}

	private void addCompanyName(String oldName, String tickId) {
		// Old-name words are indexed under the ticker the id resolves to now.
		Ticker t = getTickerById(tickId);
		for (String word : removeFillerWordsAndLowerCase(oldName).split(" +")) {
			if (StringUtil.hasContent(word)) {
				byCompany.put(word, t);
			}
		}
	}

	private void createAllTickersBySymbol() {
		assert allTickersBySymbol == null;
		allTickersBySymbol = new ArrayListValuedHashMap<String, TickerService.Ticker>();
		// Every ticker is listed under its own symbol first, so the shadows added below come after
		// the originals.
		for (Ticker ticker : tickersById.values()) {
			allTickersBySymbol.put(ticker.getSymbol(), ticker);

		}
		for (Map.Entry<String, String> entry : getExtraSymbolMap().entrySet()) {
			String symbol = entry.getKey();
			String id = entry.getValue();
			Ticker t;
			// a value given as a symbol is printed as a map entry with its id
			if (!id.contains("s-")) {
				// tickersBySymbol already exists at this point, so this lookup does not re-enter
				// the map building. The printed line is a ready-made put statement that records
				// the resolved id.
				t = getTickerBySymbol(id);
				id = t.getId();
				System.out.println("//" + t.getCompany() + "\nextraSymbolNames.put(\"" + symbol + "\",\"" + id + ");");
			} else {
				t = getTickerById(id);
			}
			if (t == null) {
				Log.severe("Cannot find " + id);
			} else {
				allTickersBySymbol.put(symbol, t);
				// A shadow becomes primary only for a symbol that no table row already claims, and
				// it is marked delisted.
				if (tickersBySymbol.get(symbol) == null) {
					t = t.createShadow(symbol);
					tickersBySymbol.put(t);
				}
			}
		}
		EyeTable extra = getExtraTickersForIds();
		for (int i = 0; i < extra.getRowCount(); i++) {
			String tickerId = (String) extra.getValueAt(i, 0);
			String symbol = (String) extra.getValueAt(i, 1);
			Date start = extra.getDate(i, 2);
			Date end = extra.getDate(i, 3);
			Ticker t = tickersById.get(tickerId);
			if (t == null) {
				Log.severe("Missing ticker with id " + tickerId + " symbol " + symbol);
				continue;
			}
			// The shadow gets its own date range; with begin or end set, ensureBeginAndEndDates no
			// longer replaces them with the row's dates.
			t = t.createShadow(symbol);
			t.begin = start;
			t.end = end;
			t.ensureAlmostBeginAndEndDates();
			allTickersBySymbol.put(symbol, t);
			if (tickersBySymbol.get(symbol) == null) {
				tickersBySymbol.put(t);
			}
		}
	}

	private void createTickersById() {
		tickersById = new LinkedHashMap<>();
		for (int i = 0; i < tickers.getRowCount(); i++) {
			Object[] row = tickers.getRow(i);
			// Rows that come back null are skipped, and a repeated id keeps the later row.
			if (row != null) {
				Ticker t = new Ticker(row);
				tickersById.put(t.getId(), t);
			}
		}
	}

	private NamedMap<Ticker> ensureTickersBySymbol() {
		if (tickersBySymbol == null) {
			tickersBySymbol = new NamedMap<Ticker>();
			tickersBySymbol.useAcronyms = false;
			// The first ticker in table order claims each symbol, and later tickers with that
			// symbol appear only in allTickersBySymbol.
			for (Ticker t : tickersById.values()) {
				if (!tickersBySymbol.containsKey(t.getName())) {
					tickersBySymbol.put(t);
				}
			}
			createAllTickersBySymbol();
		}
		return tickersBySymbol;
	}

	/**
	 * Loads the "tickers" table of the company metadata file with the given
	 * suffix
	 */
	private EyeTable getTable(String suffix) {
		// An empty suffix selects the main file and any other suffix is joined with an underscore;
		// non-production runs read the "_testing" variant, and the download.url system property
		// can replace the base address.
		if (suffix.length() > 0) {
			suffix = "_" + suffix;
		}
		String tableAddr;
		if (ConnectionService.get().isProd()) {
			tableAddr = System.getProperty("download.url", "http://download.example/") + "company_metadata" + suffix + ".yaml.txt";
		} else {
			tableAddr = System.getProperty("download.url", "http://download.example/") + "company_metadata" + suffix + "_testing.yaml.txt";
		}

		EyeTable companyData;
		// Interning the address makes concurrent loads of the same file wait on one lock, while
		// different files load in parallel.
		synchronized (tableAddr.intern()) {
			try {
				EyeRecord r;
				if (USE_CACHED_TICKERS) {
					Log.config("Fetching table from " + tableAddr + " today", "server");
					r = FetchService.get().getRecordCachedToday(tableAddr, 10000);
				} else {
					Log.info("Fetching table from " + tableAddr + " right now", "server");
					r = EyeRecord.load(FetchService.get().getCached(tableAddr, new Date()));
				}
				companyData = (EyeTable) r.require("tickers");
			} catch (IllegalStateException e) {
				Log.warning(e);
				throw new UserException("<HTML>Sorry, we are having trouble reaching our company metadata. <br>Try again, and if the situation does not resolve itself, contact support.", false);
			}
		}
		return companyData;
	}

	private boolean useStrict() {
		USE_STRICT_IDS = true;
		return true;
	}

	/**
	 * Shadows share their original's row and therefore its id, so equals and hashCode treat a
	 * shadow as equal to the ticker it copies.
	 */
	public static class Ticker implements HasAliases, HasId, Namable, PrettyPrintable, Cloneable {
		private Object[] row;
		public transient String notes;
		private Boolean delisted;
		private Date begin;
		private Date end, almostBegin, almostEnd;
		private String symbol;

		public Ticker(Object[] row) {
			this.row = row;
			// The symbol is copied out of the row so that a shadow can carry a different one.
			symbol = (String) row[SYMBOL_INDEX];
		}

		/**
		 * copy of this ticker under another symbol, marked as delisted
		 */
		public Ticker createShadow(String symbol) {
			// The new ticker starts with no dates, so it reads the shared row's dates on demand
			// unless the caller sets begin and end.
			Ticker t = new Ticker(row);
			t.delisted = true;
			t.symbol = symbol;
			return t;
		}

		public boolean equals(Object t) {
			if (t == null) {
				return false;
			}
			return getId().equals(((Ticker) t).getId());
		}

		@Override
		public String[] getAliases() {
			return new String[] { getId(), getCompany() };
		}

		public String getAutoSuggestText() {
			// The company name is cut to 20 characters by StringUtil.cutOff and shown after the
			// symbol, as in "ABC (Some Company)".
			String a = getCompany();
			a = StringUtil.cutOff(a, 20);
			a = getSymbol() + " (" + a + ")";
			return a;
		}

		public Date getBegin() {
			ensureBeginAndEndDates();
			return begin;
		}

		public String getCompany() {
			return (String) row[COMPANY_INDEX];
		}

		public String getDescription() {
			return (String) row[DESCRIPTION_INDEX];
		}

		public Date getEnd() {
			ensureBeginAndEndDates();
			return end;
		}

		public String getExchange() {
			return (String) row[EXCHANGE_INDEX];
		}

		public String getHtmlLabel() {
			String a = getCompany();
			a += "<font color='#555555'>(" + getSymbol() + ")</font>";
			return a;
		}

		public String getId() {
			return (String) row[0];
		}

		public String getLabel() {
			return getSymbol();
		}

		public String getName() {
			return getSymbol();
		}

		public String getNote() {
			return notes;
		}

		public String getSector() {
			return (String) row[SECTOR_INDEX];
		}

		public String getSymbol() {
			assert symbol != null;
			return symbol;
		}

		public int hashCode() {
			return getId().hashCode();
		}

		/**
		 * with no date, active means no end date
		 */
		public boolean isActiveOn(Date day) {
			// Dated checks compare against bounds widened by 60 days, so a day 30 days after the
			// end still counts as active.
			if (day == null) {
				return getEnd() == null;
			}
			ensureBeginAndEndDates();
			return DateUtil.isInOrder(almostBegin, day, almostEnd);
		}

		public boolean isDelisted() {
			// Computed once from the description's "DELISTED" prefix; shadows start as true, so
			// they never read it.
			if (delisted == null) {
				assert getDescription() != null : getId() + " is missing description";
				if (getDescription() == null)
					return false;
				delisted = getDescription().startsWith("DELISTED");
			}
			return delisted;
		}

		public boolean isETF() {
			String sector = getSector();
			if (sector == null)
				return false;
			return sector.contains("Exchange Traded Funds");
		}

		public boolean isPrimary() {
			// Compares identity with the primary map entry, so shadows and non-primary tickers
			// give false; the symbol map must already be built.
			return TickerService.get().tickersBySymbol.get(getSymbol()) == this;
		}

		public boolean isSystem() {
			String s = getSector();
			if (s == null)
				return false;
			return s.equals("System");
		}

		public String toDetailString() {
			return toHandle() + " id: " + getId() + " " + DateUtil.format(begin, end);
		}

		public String toHandle() {
			return getCompany() + "(" + getSymbol() + ")";
		}

		public void toPrettyString(String indent, StringBuilder sb) {
			sb.append(indent);
			sb.append(getCompany() + "(" + getSymbol() + ")");
			if (isDelisted()) {
				sb.append(" delisted");
			}
		}

		public String toString() {
			return toHandle();
		}

		private void ensureAlmostBeginAndEndDates() {
			// allow 60 days of slack at both ends
			if (begin != null && almostBegin == null) {
				almostBegin = DateUtil.addDays(begin, -60);
			}
			if (end != null && almostEnd == null) {
				almostEnd = DateUtil.addDays(end, 60);
			}
		}

		private void ensureBeginAndEndDates() {
			// Row dates are read only when neither field is set, so begin and end already given to
			// a shadow stay as they are.
			if (begin == null && end == null) {
				begin = getDateCol(BEGIN_INDEX);
				end = getDateCol(END_INDEX);
				ensureAlmostBeginAndEndDates();
			}
		}

		private Date getDateCol(int index) {
			String s = (String) row[index];
			// Empty cells and unparseable dates both give null, and parse errors are logged.
			if (StringUtil.isEmpty(s)) {
				return null;
			} else {
				try {
					return DateUtil.serverFormat.parse(s);
				} catch (ParseException e) {
					Log.severe(e);
					return null;
				}
			}
		}
	}
}
