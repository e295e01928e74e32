/*
 * Turns a numeric column of a ticker table into labelled bands. init reads a sorting wiki page
 * into keys, exact lower-cased names mapped to scale text, and keyRegexs, patterns mapped to scale
 * text; getFormat and getLabeledDoubles consult both. sort orders the table by the column, finds
 * where the NaN tail begins and cuts the rows into Segment ranges, from a user scale or from
 * equal-sized groups. It then fills in segment ends, drops empty segments, labels the rest and
 * writes each row's label into the cat-index column. The private helpers share table, colIndex,
 * rowCount, lastRealIndex and segments, which only sort sets.
 */
package eye.client.service.stock;

import eye.EyeWiki;
import eye.prop.Prop;
import eye.prop.PropLookupService;
import eye.service.EyeService;
import eye.service.stock.PositionService;
import eye.service.stock.TickerTable;
import eye.service.stock.report.TimeSeriesUtil;
import eye.transfer.EyeTable;
import eye.transfer.FetchService;
import eye.util.DataEntryException;
import eye.util.NumberUtil;
import eye.util.NumberUtil.NiceScale;
import eye.util.ObjectUtil;
import eye.util.StringUtil;
import eye.util.logging.Log;
import eye.util.swing.BrowserUtil;
import eye.vodel.common.DoubleListVodel;
import eye.vodel.common.DoubleListVodel.LabeledDouble;
import eye.vodel.common.StringVodel;
import eye.vodel.common.TickerMapVodel;
import eye.vodel.page.Env;
import eye.vodel.term.TermVodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.regex.Pattern;

import org.apache.commons.lang3.ArrayUtils;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class TickerSorterService extends EyeService {

	private int rowCount;
	private int colIndex;
	private int lastRealIndex;
	private EyeTable table;
	private List<Segment> segments;
	// stores the default sort keys
	private HashMap<String, String> keys;
	/**
	 * Each pattern maps to the scale text of its regex-table row; because this is a HashMap, the
	 * order in which patterns are tried is unspecified.
	 */
	private Map<Pattern, String> keyRegexs;

	/**
	 * Maps each formatted alias from a sorting-table row to the first alias as written on that
	 * row, for getRealKeyName.
	 */
	private final Map<String, String> keyMapping = new HashMap<String, String>();

	public TickerSorterService() {
		globalService = true;
		useLazyInit = true;
	}

	public static TickerSorterService get() {
		return Env.get().requireService(TickerSorterService.class);
	}

	public void addToDefault(String name, String s) {
		String k = formatKey(name);
		keys.put(k, s);
	}

	public String getDefaultSort(String propName) {
		return getFormat(propName);
	}

	/**
	 * Looks up in this order: the exact formatted key, then Market_Rank's format for any property
	 * guessProp marks as out of 100, then the first regex matching the whole unformatted key.
	 * Returns null when none applies.
	 */
	public String getFormat(String key) {
		String nkey = formatKey(key);
		String output = keys.get(nkey);
		if (output == null) {
			Prop p = PropLookupService.get().guessProp(nkey);
			if (p != null) {
				if (p.isOutOf100()) {
					return getFormat("Market_Rank");
				}
			}
			// check the regex for matches.
			for (Entry<Pattern, String> k : keyRegexs.entrySet()) {
				if (k.getKey().matcher(key).matches()) {
					return k.getValue();
				}
			}
			return null;
		}
		return output;
	}

	public ArrayList<LabeledDouble> getLabeledDoubles(String s) {
		String txt = getFormat(s);
		if (txt == null) {
			return null;
		}
		return DoubleListVodel.calcDouble(txt);
	}

	/**
	 * Sorts the caller's array in place, drops NaNs and returns null when fewer than two values
	 * remain or all are equal; any Throwable is reported and also yields null. The first scale has
	 * an optional "Up to" band for values at or below the nice minimum, one band per tick spacing
	 * and a final "and up" band.
	 */
	public ArrayList<LabeledDouble> getLabeledScale(String name, double[] in) {
		try {
			Arrays.parallelSort(in);
			int c = 0;
			double[] copy = new double[in.length];
			for (double i : in) {
				if (!Double.isNaN(i)) {
					copy[c++] = i;
				}
			}
			double[] sorted = Arrays.copyOf(copy, c);
			if (sorted.length < 2 || sorted[0] == sorted[sorted.length - 1]) {
				return null;
			}

			NiceScale n = NiceScale.calcFencePosts(6, sorted, true);
			ArrayList<LabeledDouble> output = new ArrayList<LabeledDouble>();
			if (sorted[0] <= n.getNiceMin()) {
				// we have some small data.
				// showing outliers could be useful here.
				output.add(new LabeledDouble(
						"Up to " + NumberUtil.formatWithUnits(n.getNiceMin()),
						sorted[0]));
			}
			double lastBandStart = n.getNiceMax() - n.getTickSpacing();

			for (double index = n.getNiceMin(); index <= lastBandStart; index += n
					.getTickSpacing()) {
				LabeledDouble d = new LabeledDouble(
						ObjectUtil.format(index, "to", index + n.getTickSpacing()),
						index);
				output.add(d);
			}
			output.add(new LabeledDouble(ObjectUtil.format(n.getNiceMax(),
					" and up"), n.getNiceMax()));

			// A scale reaching below zero, or spanning at most a million, is kept as it is.
			if (n.getNiceMin() < 0 || n.getNiceMax() - n.getNiceMin() <= 1e6) {
				return output;
			}

			// if there is a low cluster, find an good "LeftHand side"

			double lastVal = n.getNiceMin() + n.getTickSpacing();
			// c1 ends at the first index from 1 whose value reaches the end of the first band,
			// which counts the values in that band when sorted[0] lies below it. With 10 values of
			// which 6 fall in that band, c1 is 6, above 5, so the scale is rebuilt.
			int c1 = 0;
			do {
				c1++;
			} while (sorted[c1] < lastVal);

			if (c1 <= sorted.length / 2) {
				return output;
			}

			// ok, that did not work. Try again using magnitude.
			output.clear();

			// Powers of ten replace the bands. x grows from 10 while ten times x stays under the
			// value an eighth of the way up, so 5e6 there gives x of 1e6, then bands 1e6 to 1e7,
			// 1e7 to 1e8 and so on until x reaches the largest value.
			double x = 10;
			double value1 = sorted[sorted.length / 8];

			for (; x * 10 < value1; x *= 10) {
			}

			output.add(new LabeledDouble(
					"Up to " + NumberUtil.formatWithUnits(x), sorted[0]));
			// x is the new start

			// [1E6-1e7>, [1e7-1e8>] ...
			for (; x < sorted[sorted.length - 1]; x *= 10) {
				LabeledDouble d = new LabeledDouble(
						ObjectUtil.format(x, "to", x * 10), x);
				output.add(d);
			}
			output.add(new LabeledDouble(ObjectUtil.format(x, " and up"),
					n.getNiceMax()));
			return output;
		} catch (Throwable t) {
			Env.adminReport(t);
			return null;
		}
	}

	/**
	 * Drops NaNs, needs at least three values and sets lowEnd and top one seventh in from each
	 * end, so 14 values use sample[2] and sample[11] for a NiceScale with five ticks.
	 */
	public ArrayList<LabeledDouble> getLabeledScaleOld(String s, double[] in) {
		int NUMTICKS = 7;

		double[] sample = TimeSeriesUtil.removeNaNs(in);
		if (sample.length < 3) {
			return null;
		}

		Arrays.parallelSort(sample);
		int sixth = sample.length / NUMTICKS;
		double lowEnd = sample[sixth];
		double top = sample[sample.length - 1 - sixth];

		ArrayList<LabeledDouble> dd = new ArrayList<LabeledDouble>();

		// When the low seventh all equals the minimum, that value gets its own band and lowEnd
		// moves to the first larger value, giving null if no larger value exists.
		if (NumberUtil.equal(lowEnd, sample[0])) {
			dd.add(new LabeledDouble(sample[0]));
			int index = sixth;
			while (NumberUtil.equal(lowEnd, sample[0])) {
				if (++index >= sample.length) {
					return null;
				}
				lowEnd = sample[index];
			}
		}

		NiceScale n = new NiceScale(lowEnd, top, NUMTICKS - 2, true);

		if (dd.size() == 0) {
			dd.add(new LabeledDouble(
					"Up to " + NumberUtil.formatWithUnits(n.getNiceMin()),
					sample[0]));
		}
		for (double d = n.getNiceMin(); d < n.getNiceMax(); d += n
				.getTickSpacing()) {
			LabeledDouble dub = new LabeledDouble(
					ObjectUtil.format(d, "to", d + n.getTickSpacing()), d);
			dd.add(dub);
		}
		LabeledDouble last = new LabeledDouble(ObjectUtil.format(n.getNiceMax(),
				" and up"), n.getNiceMax());

		dd.add(last);
		return dd;
	}

	/**
	 * Returns the name of the property guessProp finds, else the first alias keyMapping holds for
	 * the key, else the formatted, lower-cased name itself.
	 */
	public String getRealKeyName(String name) {
		name = formatKey(name);
		Prop prop = PropLookupService.get().guessProp(name);
		if (prop != null) {
			return prop.getName();
		}
		String result = keyMapping.get(name);
		if (result == null) {
			// its an override
			prop = PropLookupService.get().guessProp(name);
			if (prop != null) {
				result = prop.getName();
			} else {
				result = name;
			}
		}
		return result;
	}

	@Override
	public void init() {
		keys = new HashMap<String, String>();
		keyRegexs = new HashMap<Pattern, String>();

		// The sorting table is read first because regex rows that name a key with # copy its scale
		// from keys.
		Document doc = FetchService.get().getDocCachedToday(EyeWiki.getSorting());
		Element eKeys = doc.getElementById("sorting-table");
		addDefaultSortOrder(eKeys, false);

		eKeys = doc.getElementById("regex-table");
		addDefaultSortOrder(eKeys, true);

		if (Log.isConfig("treeMap.sorting")) {
			Log.config("Using defaults" + keys.keySet(), "treeMap.sorting");
			Log.config("Using reg-exes" + keyRegexs.keySet(), "treeMap.sorting");
		}
	}

	@Override
	public boolean isCritical() {
		return false;
	}

	/**
	 * Needs at least two non-NaN values in the column, else it throws DataEntryException. Only
	 * trailing NaN rows are counted out, so the rows after lastRealIndex are the ones treated as
	 * unknown.
	 */
	public void sort(EyeTable table, String name, int numCategories,
			ArrayList<LabeledDouble> sortby) {
		this.table = table;
		colIndex = table.findColumn(name);
		rowCount = table.getRowCount();
		segments = new ArrayList<Segment>();
		table.sortBy(colIndex);
		lastRealIndex = rowCount - 1;
		// eliminate NA
		while (lastRealIndex >= 0
				&& Double.valueOf(table.getDoubleAt(lastRealIndex, colIndex))
						.isNaN()) {
			lastRealIndex--;
		}
		if (lastRealIndex < 1) {
			throw new DataEntryException("Cannot sort on " + name
					+ ", as we do not have enough reported values ");
		}

		// A user scale fixes the band edges; otherwise numCategories equal-sized groups are used.
		// The steps after this run in order, because ends must be set before empty segments can be
		// found and labels must exist before rows are tagged.
		if (sortby != null) {
			calcUserScale(sortby);
		} else {
			calcScale(numCategories);
		}
		addEndValues();
		removeDups();
		calcSegmentLabels(name);
		addCatsToTable();
		Log.config("sorted by " + name + " Segments are " + segments,
				"treeMap.sorting");
	}

	/**
	 * A criterion the table lacks is cleared, and Sector or an empty table falls back to the
	 * default sort. Any other criterion sorts through the environment's shared instance and
	 * switches the map to group by cat-index, the column that sort fills with band labels.
	 */
	public void updateSort(TickerTable t, TickerMapVodel esv) {
		if (t == null) {
			return;
		}
		Log.config("start update sort for " + esv.sortBy.getValue() + " list "
				+ esv.sortByList.getValue(), "treeMap.sorting");
		StringVodel sortBy = esv.sortBy;
		String criteria = sortBy.getValue();

		// check that the user's sort by is even a possibility.
		if (criteria != null && !t.containsColumn(criteria)) {
			criteria = null;
			sortBy.setValue(null, false);
		}

		boolean userSort = false;
		if (criteria != null) {
			if (!criteria.equals("Sector")) {
				t.init();
				// we are weighing by one of the user's values
				// catergorize things so that we can sort by color and change
				// the sort criteria.
				if (t.getRowCount() > 0) {
					userSort = true;
					TickerSorterService.get().sort(t, criteria,
							esv.sortByMax.getValue().intValue(),
							esv.sortByList.getDouble());
				}
			}
		}

		if (userSort) {
			// while the sort is done, the type of graphical rendering the
			// user desires does not depend on the sort.
			esv.setSortBy("cat-index");
		} else {
			esv.useDefaultSort();
		}
		if (t.hasPositions) {
			PositionService.get().process(t);
		}

		Log.config("Finished update sort for " + esv.sortBy.getValue() + " list "
				+ esv.sortByList.getValue(), "treeMap.sorting");

	}

	/**
	 * Reads rows with exactly three cells: name, label and value. A non-empty name starts a new
	 * group and flushes the numbers gathered for the previous one. Numeric values add "label:
	 * value" lines, so rows (Price, Cheap, 10) and (blank, blank, 50) store "Cheap: 10.0\n50.0\n"
	 * under price.
	 */
	protected void addDefaultSortOrder(Element eKeys, boolean regex) {
		Elements es = eKeys.select("tr");
		StringBuilder order = new StringBuilder();
		String name = null;
		for (Element e : es) {
			Elements t = e.select("td");
			if (t.size() == 3) {
				String stratName = BrowserUtil.trim(t.get(0).text());
				String label = BrowserUtil.trim(t.get(1).text());
				String value = BrowserUtil.trim(t.get(2).text());
				if (StringUtil.hasContent(stratName)) {
					if (order.length() > 0) {
						addKeys(regex, order, name);
					}
					name = stratName;
				}
				if (StringUtil.hasContent(value)) {
					// A #name value copies the scale already stored for that key to this row's
					// name and drops any numbers gathered so far; an unknown key is reported
					// instead.
					if (value.startsWith("#")) {
						String k = value.substring(1);
						k = formatKey(k);
						String x = keys.get(k);
						order.setLength(0);
						if (x == null) {
							Env.getRenderingService().report(
									"<HTML>" + k
											+ " should have been listed in the "
											+ "sorting defaults <h3> current keys"
											+ " </h3>" + keys.keySet());
						} else {
							addKeys(regex, new StringBuilder(x), stratName);
						}
					} else {
						// A value that is neither empty nor a number makes parseDouble throw,
						// which ends the whole read.
						Double d = Double.parseDouble(value);
						if (StringUtil.hasContent(label)) {
							order.append(label + ": ");
						}
						order.append(d);
						order.append("\n");
					}
				}
			}
		}
		// Flushes the last group, which no later name row would trigger.
		addKeys(regex, order, name);
	}

	/**
	 * Tags every row, NaN rows included, with its segment's label, moving to the next segment when
	 * the row reaches the current one's endIndex. This needs segments to cover rows 0 to rowCount
	 * without gaps.
	 */
	private void addCatsToTable() {
		int cat = table.findColumn("cat-index");
		int change = -1;
		int isegment = 0;
		String str = null;
		for (int index = 0; index < rowCount; index++) {
			if (index >= change) {
				Segment c = segments.get(isegment++);
				str = c.label;
				change = c.endIndex;
			}
			table.setValueAt(str, index, cat);
		}
		Log.config(ArrayUtils.toString(segments), "treeMap.sorting");
	}

	/**
	 * Each segment ends where the next one starts, and its endValue is the value of its last row.
	 */
	private void addEndValues() {
		// assign the end indexes and ticks
		Segment prior = null;
		for (Segment c : segments) {
			if (prior != null) {
				prior.endIndex = c.startIndex;
				prior.endTick = c.startTick;
				if (prior.endIndex > 0) {
					prior.endValue = getValue(prior.endIndex - 1);
				}
			}
			prior = c;
		}
		double last = getValue(lastRealIndex);
		// The top tick is the ceiling of the largest real value, pushed one further when that
		// value is whole, so both 7.2 and 7.0 give 8.
		double niceNum = Math.ceil(last);
		if (NumberUtil.equal(last, niceNum)) {
			niceNum = last + 1;
		}
		prior.endTick = niceNum;
		prior.endValue = last;
		// Trailing NaN rows get their own segment with NaN ticks, which calcSegmentLabels names
		// Unknown.
		if (lastRealIndex != rowCount - 1) {
			// put the na's at the end.
			prior.endIndex = lastRealIndex + 1;
			Segment seg = new Segment();
			seg.startTick = Double.NaN;
			seg.startValue = Double.NaN;
			seg.endTick = Double.NaN;
			seg.endIndex = rowCount;
			segments.add(seg);
		} else {
			prior.endIndex = rowCount;
		}
	}

	/**
	 * Clears order after storing it so the builder can collect the next group.
	 */
	private void addKeys(boolean regex, StringBuilder order, String name) {
		if (order.length() > 0) {
			if (regex) {
				addRegEx(order, name);
			} else {
				addKeys(order, name);
			}
			order.setLength(0);
		}
	}

	/**
	 * Every comma-separated alias gets the same scale text, and keyMapping points each alias to
	 * the first, so "Market_Rank, rank" maps both formatted keys to Market_Rank.
	 */
	private void addKeys(CharSequence order, String name) {
		String r = null;
		for (String att : name.split(", *")) {
			if (r == null) {
				r = att;
			}
			String k = formatKey(att);
			keys.put(k, order.toString());
			keyMapping.put(k, r);
		}
	}

	/**
	 * Each comma-separated part is compiled on its own, so a pattern cannot contain a comma;
	 * malformed parts are logged and skipped.
	 */
	private void addRegEx(StringBuilder order, String name) {
		for (String att : name.split(", *")) {
			try {
				Pattern p = Pattern.compile(att);
				keyRegexs.put(p, order.toString());
			} catch (Throwable t) {
				Log.warning(name + " was not a well formed reg ex");
			}
		}
	}

	/**
	 * Starts a new segment about every lastRealIndex+1 over numCategories rows, for example 100
	 * values in 5 groups gives 20, but only where the value changes so equal values never split.
	 */
	private void calcScale(int numCategories) {
		segments = new ArrayList<Segment>();
		int groupSize = (int) Math.ceil((lastRealIndex + 1f) / numCategories);
		// The -MAX_VALUE sentinel makes row 0 start the first segment. After jumping groupSize
		// rows, the scan moves on until a value differs from the row before it, and the last real
		// row never starts a segment.
		int index1 = 0;
		while (index1 < lastRealIndex) {
			double last;
			if (index1 == 0) {
				last = -Double.MAX_VALUE;
			} else {
				last = getValue(index1 - 1);
			}
			for (; index1 < lastRealIndex; index1++) {
				double current = getValue(index1);
				if (!NumberUtil.equal(current, last)) {
					// begin a new segment
					Segment seg = new Segment();
					seg.startIndex = index1;
					seg.startValue = current;
					segments.add(seg);
					index1 += groupSize;
					break;
				}
			}
		}

		// assign the ticks
		for (int i = 1; i < segments.size(); i++) {
			int div = segments.get(i).startIndex;
			double niceNum = NumberUtil.NiceScale.getNiceTick(getValue(div - 1),
					getValue(div));
			segments.get(i).startTick = niceNum;
		}
	}

	/**
	 * Segments holding one row or one value are named by that value, the NaN segment is named
	 * Unknown, and labels from a user scale are kept. The rest read "Up to" the first end tick,
	 * "start to end" in the middle and "and over" for the last; when the last is the Unknown
	 * segment, the final real band gets a start-to-end label instead.
	 */
	private void calcSegmentLabels(String name) {

		// create single labels
		String units = null;
		if (name.equals("score")) {
			units = "(Return)";
		} else {
			units = "(" + StringUtil.upperCaseFirstLetter(TermVodel.getLabel(name)
					+ ")");
		}
		for (Segment c : segments) {
			if (c.label == null) {
				if (c.size() == 1 || NumberUtil.equal(c.startValue, c.endValue)) {
					c.label = ObjectUtil.format(c.startValue) + units;
				}
				if (Double.isNaN(c.startTick)) {
					c.label = "Unknown ";
				}
			}
		}
		Segment c = segments.get(0);
		if (c.label == null) {
			c.label = ("Up to " + ObjectUtil.format(c.endTick) + units);
		}
		int index = 1;
		for (; index < segments.size() - 1; index++) {
			c = segments.get(index);
			if (c.label == null) {
				c.label = (ObjectUtil.format(c.startTick) + " to "
						+ ObjectUtil.format(c.endTick) + units);
			}
		}
		if (segments.size() > 1) {
			c = segments.get(index);
			if (c.label == null) {
				c.label = (ObjectUtil.format(c.startTick) + " and over " + units);
			}
		}
	}

	/**
	 * Sorts the caller's list in place and makes one segment per point, each ending at the next
	 * point's tick, with the last left open-ended. It then walks the sorted rows, skipping null
	 * values. A value at or past the current end tick advances, possibly over several segments,
	 * which stay empty and are dropped by removeDups. With points 0, 10 and 20 and rows 3, 5, 12
	 * and 25, segments start at rows 0, 2 and 3.
	 */
	private void calcUserScale(ArrayList<LabeledDouble> sortby) {
		int index;
		Collections.sort(sortby);
		Segment prior = null;
		for (LabeledDouble c : sortby) {
			Segment segment = new Segment();
			segment.startTick = c.value;
			segment.label = c.getLabel();
			segments.add(segment);
			if (prior != null) {
				prior.endTick = segment.startTick;
			}
			prior = segment;
		}
		prior.endTick = Double.MAX_VALUE;
		Segment current = segments.get(0);
		current.startIndex = 0;
		index = 0;
		for (int row = 0; row < rowCount; row++) {
			Number nval = (Number) table.getValueAt(row, colIndex);
			if (nval != null) {
				double val = nval.doubleValue();

				while (val >= current.endTick) {
					current.endIndex = row;
					current = segments.get(++index);
					current.startIndex = row;
					current.startValue = getValue(row);
				}

			}
		}
		// trim off tail
		int lastIndex = segments.indexOf(current);
		segments = segments.subList(0, lastIndex + 1);

	}

	/**
	 * Uses the base name in lower case, so keys match regardless of case.
	 */
	private String formatKey(String name) {
		name = TermVodel.getBaseName(name);
		return name.toLowerCase();
	}

	private double getValue(int div) {
		return table.getDoubleAt(div, colIndex);
	}

	/**
	 * Drops empty segments; the index steps back so the element shifted into place is also
	 * checked.
	 */
	private void removeDups() {
		for (int index = 0; index < segments.size(); index++) {
			Segment c = segments.get(index);
			if (c.startIndex == c.endIndex) {
				segments.remove(index);
				index--;
			}
		}
	}

	/**
	 * A run of table rows [startIndex, endIndex); the ticks are the rounded edges used in labels,
	 * and the values are the first and last actual data values.
	 */
	private static class Segment {
		int startIndex;
		int endIndex;
		double startTick;
		double endTick;
		double startValue;
		double endValue;
		String label;

		public int size() {
			return endIndex - startIndex;
		}

		@Override
		public String toString() {
			return label + ":" + startValue + "[" + startIndex + "] to " + endValue
					+ "[" + endIndex + "]";
		}
	}
}
