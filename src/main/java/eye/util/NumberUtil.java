/*
 * Number helpers in two parts: NiceScale turns a data range into rounded axis bounds and a tick
 * spacing, and the static methods format and parse numbers with thousand suffixes, percentages,
 * file sizes and trading-day units. Formatting goes through per-thread NumberFormat and
 * DecimalFormat objects held in ThreadLocals, which the static block creates through reset() and
 * which getFmt and ensureDecFormats fill lazily on first use in each thread. formatWithUnits and
 * parseWithUnits are rough inverses over the k, m, b, t and q suffixes, and UNIT_FORMAT exposes
 * both as a NumberFormat. Parsing first strips grouping and currency symbols: preformat removes a
 * literal ',' and '$', while preformatForUser removes the default locale's symbols.
 */
package eye.util;

import eye.EyeConstants;
import eye.util.charactoristic.GeoRange;
import eye.util.collection.ListUtil;
import eye.util.logging.Log;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.ArrayList;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public class NumberUtil {

	
	/**
	 * Holds the input bounds and tick count and derives range, tickSpacing, niceMin and niceMax
	 * from them in calculate(), which the constructor and both setters rerun, so the getters
	 * reflect the latest inputs. Example: min 0, max 95 and 10 ticks give range 100, spacing 10
	 * and bounds 0 to 100.
	 */
	public static class NiceScale {
		private double minPoint;
		private double maxPoint;
		private int maxTicks = 10;
		private double tickSpacing;
		private double range;
		private double niceMin;
		private double niceMax;
		private boolean niceNumbers = true;

		/** * Instantiates a new instance of the NiceScale class. * *
		 * @param min the minimum data point on the axis * @param max the
		 * maximum data point on the axis */
		public NiceScale(double min, double max, int maxTicks, boolean niceNumbers) {
			this.minPoint = min;
			this.maxPoint = max;
			this.niceNumbers = niceNumbers;
			this.maxTicks = maxTicks;
			calculate();
		}

		/**
		 * Treats vals[0] as the low and the last element as the high, so vals is expected in
		 * ascending order; an empty array fails on the index. Short arrays (fewer than 2*max
		 * values) use the full range with at most length+2 ticks, e.g. 15 values and max 10 give
		 * min(17, 10) = 10. Longer arrays drop about one max-th of the values at each end: 100
		 * values and max 10 put the fences at indexes 10 and 90. The smooth flag only affects the
		 * short case; the trimmed cases pass true.
		 */
		public static NiceScale calcFencePosts(int max, double[] vals, boolean smooth) {
			int length = vals.length;
			double high = vals[length - 1];
			double low = vals[0];

			if (length < max * 2) {
				int goodMax = Math.min(length + 2, max);
				return new NiceScale(low, high, goodMax, smooth);
			}

			int highIndex = length - (length / max);
			int lowIndex = length / max;
			double niceM = vals[highIndex];
			double niceL = vals[lowIndex];
			double firstLow = niceL;

			// skip past repeated values at the low fence post
			while (niceL == firstLow && lowIndex < vals.length - 1) {
				niceL = vals[++lowIndex];
			}
			// Fences that meet or cross leave no range between them, so the full range is used.
			if (niceL >= niceM) {
				return new NiceScale(low, high, max, true);
			}

			return new NiceScale(niceL, niceM, max, true);
		}

		/*
		 * * Gets the nice tick. * * @param floor the floor * @param niceCeil
		 * the nice ceiling * @return the nice tick
		 */
		public static double getNiceTick(double floor, double niceCeil) {

			// Walks down the powers of ten from the magnitude of niceCeil and returns the first
			// rounded-down multiple that lies in [floor, niceCeil). Example: floor 200 and
			// niceCeil 350 give n = 100 and the result 300. If no such multiple exists, or
			// niceCeil is below 10 so power starts at 0, niceCeil itself comes back.
			int power = (int) Math.log10(niceCeil);
			while (power > 0) {
				double n = Math.pow(10, power);
				double lowerResult = Math.floor(niceCeil / n) * n;
				if (lowerResult >= floor && lowerResult < niceCeil) {
					return lowerResult;
				} else {
					power--;
				}
			}
			return niceCeil;
		}

		/*
		 * * Returns a "nice" number approximately equal to range Rounds * the
		 * number if round = true Takes the ceiling if round = false. * * @param
		 * range the data range * @param round whether to round the result *
		 * @return a "nice" number to be used for the data range
		 */
		public static double niceNum(double range, boolean round) {
			double nn;
			// frac is range scaled into [1, 10) by its power of ten; it is snapped to 1, 2, 5 or
			// 10 and scaled back. Rounding picks the nearest step (11.11 gives 10), while the
			// ceiling mode never goes below the input (95 gives 100). A zero range makes log
			// -Infinity and frac NaN, which falls through to 10 times 0, so the result is 0.
			double log = Math.floor(Math.log10(range));
			double frac = range / Math.pow(10, log);

			if (round) {
				if (frac < 1.5) nn = 1;
				else if (frac < 3) nn = 2;
				else if (frac < 7) nn = 5;
				else nn = 10;
			} else {
				if (frac <= 1) nn = 1;
				else if (frac <= 2) nn = 2;
				else if (frac <= 5) nn = 5;
				else nn = 10;
			}

			return nn * Math.pow(10, log);
		}

		/*
		 * * Calculate and update values for tick spacing and nice * minimum and
		 * maximum data points on the axis.
		 */
		public void calculate() {
			// The span is first pushed up to a nice number and then divided into maxTicks - 1
			// intervals, since n ticks bound n - 1 gaps.
			this.range = niceNum(maxPoint - minPoint, false);
			if (niceNumbers) {
				this.tickSpacing = niceNum(range / (maxTicks - 1), true);
				// Bounds are widened outward to whole multiples of the spacing so they land on
				// tick marks; 3 to 95 with spacing 10 becomes 0 to 100.
				this.niceMin = Math.floor(minPoint / tickSpacing) * tickSpacing;
				this.niceMax = Math.ceil(maxPoint / tickSpacing) * tickSpacing;
			} else {
				// Without nice numbers the raw bounds are kept and the spacing is not rounded: 0
				// to 95 with 10 ticks gives 100 / 9, about 11.11.
				this.tickSpacing = range / (maxTicks - 1);
				this.niceMin = minPoint;
				this.niceMax = maxPoint;
			}
		}

		/*
		 * * Get the bucket that the value is in
		 */
		public int getBucket(double value) {
			// Measures from the raw minPoint, not niceMin, and clamps values outside the data
			// bounds to the first or last bucket. With 0 to 95 and spacing 10, the value 42 falls
			// in bucket 4 and 95 in bucket 9.
			if (value < minPoint) return 0;
			if (value > maxPoint) return maxTicks - 1;
			return (int) ((value - minPoint) / tickSpacing);
		}

		/*
		 * * Gets the nice maximum * * @return the nice maximum
		 */
		public double getNiceMax() {
			return niceMax;
		}

		/*
		 * * Gets the nice minimum * * @return the nice minimum
		 */
		public double getNiceMin() {
			return niceMin;
		}

		/*
		 * * Gets the tick spacing * * @return the tick spacing
		 */
		public double getTickSpacing() {
			return tickSpacing;
		}

		/*
		 * * Sets the maximum number of tick marks * * @param
		 * maxTicks the maximum number of tick marks for the axis
		 */
		public void setMaxTicks(int maxTicks) {
			// A new tick count recomputes the spacing and bounds at once, just as setMinMaxPoints
			// does for new bounds.
			this.maxTicks = maxTicks;
			calculate();
		}

		/*
		 * * Sets the minimum and maximum data points for the axis * *
		 * @param minPoint the minimum data point on the axis * @param maxPoint
		 * the maximum data point on the axis
		 */
		public void setMinMaxPoints(double minPoint, double maxPoint) {
			this.minPoint = minPoint;
			this.maxPoint = maxPoint;
			calculate();
		}

		@Override
		public String toString() {
			return "scale " + niceMin + " to " + niceMax + ", step by " + tickSpacing + " max ticks:" + maxTicks;
		}
	}

	/**
	 * Message keys: formatFileSize passes one of the unit keys as an argument to the
	 * FORMAT_FILESIZE message through getMsg.
	 */
	static class UtilConstants extends EyeConstants {
	    public static final String FORMAT_FILESIZE_UNIT_BYTE = "FORMAT_BYTE";
        public static final String FORMAT_FILESIZE_UNIT_KILOBYTE = "FORMAT_KILOBYTE";
        public static final String FORMAT_FILESIZE_UNIT_MEGABYTE = "FORMAT_MEGABYTE";
        public static final String FORMAT_FILESIZE_UNIT_GIGABYTE = "FORMAT_GIGABYTE";
        public static final String FORMAT_FILESIZE_UNIT_TERABYTE = "FORMAT_TERABYTE";
        public static final String FORMAT_FILESIZE_UNIT_PETABYTE = "FORMAT_PETABYTE";
        
        public static final String FORMAT_FILESIZE = "FORMAT_FILESIZE_SIZE_UNIT";
	}

	/**
	 * The quoted '%' is a literal in DecimalFormat patterns, so a value formatted with it is not
	 * multiplied by 100.
	 */
	public static final String PERCENT_FORMAT = "#.#'%'";

	/**
	 * Per-thread general formatter, created lazily by getFmt; NumberFormat instances are not safe
	 * to share across threads.
	 */
	private static ThreadLocal<NumberFormat> fmt;

	/**
	 * Adapts formatWithUnits and parseWithUnits to the NumberFormat API so it can be handed to
	 * code that expects a NumberFormat; the FieldPosition arguments are ignored.
	 */
	public static NumberFormat UNIT_FORMAT = new NumberFormat() {

		@Override
		public StringBuffer format(double value, StringBuffer buffer, FieldPosition position) {
			buffer.append(formatWithUnits(value));
			return buffer;
		}

		@Override
		public StringBuffer format(long value, StringBuffer buffer, FieldPosition position) {
			buffer.append(formatWithUnits((double) value));
			return buffer;
		}

		@Override
		public Number parse(String value, ParsePosition position) {
			// Parses everything from the current index to the end and marks the whole string as
			// consumed; unparseable input throws from parseWithUnits instead of returning null
			// with the position left unchanged.
			double number = parseWithUnits(value.substring(position.getIndex()));
			position.setIndex(value.length());
			return number;
		}
	};

	/**
	 * Per-thread array of eight DecimalFormats built by ensureDecFormats, where index i allows i
	 * fraction digits.
	 */
	private static ThreadLocal<DecimalFormat[]> decFormatLocal;
	/**
	 * Suffix for each power of a thousand, indexed by how many times formatWithUnits divided by
	 * 1000.
	 */
	static String[] denominations = new String[] { "", "k", "m", "b", "t", "q" };

	static {
		// The ThreadLocals must exist before getFmt or ensureDecFormats call get() on them.
		reset();
	}

	public static double calcSlope(double x1, double x2, double y1, double y2) {
		return (y2 - y1) / (x2 - x1);
	}

	/**
	 * Throws rather than returning, so callers use it as a runtime check; the message shows both
	 * values through formatWithUnits.
	 */
	public static void checkNear(double x, double y, double maxDif) {
		if (Math.abs(x - y) > maxDif) {
			throw new IllegalStateException(formatDecimal(x) + " and " + formatDecimal(y) + " are not within " + maxDif + " of each other");
		}
	}

	public static boolean equal(double d1, double d2) {
		// Uses a fixed absolute tolerance of 0.00001, so it suits values near unit scale; NaN
		// never compares as equal.
		return Math.abs((d1 > d2 ? d1 - d2 : d2 - d1)) < .00001;
	}

	/**
	 * The value is already a percentage and is not multiplied by 100. Larger values get fewer
	 * decimals, and small ones get as many as needed to show a significant digit: 0.00042 steps
	 * digits from 2 to 4 and prints 0.0004%. Strings are parsed first; other non-Number types fail
	 * the cast.
	 */
	public static String formatAsPercent(Object val) {
		Number number;
		if (val instanceof String) {
			number = parseDouble((String) val);
		} else {
			number = (Number) val;
		}

		// A null input or a Double NaN returns " ? "; a Float NaN goes on to formatting.
		if (number == null || (number instanceof Double) && ((Double) number).isNaN()) {
			return " ? ";
		}
		double v = number.doubleValue();
		double positiveV = Math.abs(v);
		int digits;
		if (positiveV > 1000) digits = 0;
		else if (positiveV > 100) digits = 1;
		else {
			digits = 2;
			// Zero is excluded because no digit count would ever bring 0 up to the 1/10^digits
			// threshold.
			if (v != 0) {
				while (positiveV < 1.0 / Math.pow(10, digits)) {
					digits++;
				}
			}
		}
		return formatDecimal(v, digits) + "%";
	}

	/**
	 * Uses the default locale's currency format.
	 */
	public static String formatCash(double val) {
		return NumberFormat.getCurrencyInstance().format(val);
	}

	/**
	 * Goes through formatWithUnits(Object), so large values get suffixes and tiny ones the per
	 * form; null gives "unknown".
	 */
	public static String formatDecimal(Number from) {
		if (from == null) return "unknown";
		return formatWithUnits(from);
	}

	/**
	 * Rounds to numDecimal decimal places, then formats with grouping separators.
	 */
	public static String formatDecimal(Number from, int numDecimal) {
		// Rounds first so the 20-digit getFmt does not print binary noise: 1234.5678 with 2 digits
		// becomes 1234.57, shown as 1,234.57 where the grouping separator is a comma.
		return getFmt().format(getRounded(from, numDecimal));
	}

	public static String formatDecimalAsPercent(Object decimal) {
		// Reads the value as a fraction and rounds it to a whole percent: 0.1234 gives 12%.
		Long rounded = Math.round((((Number) decimal).doubleValue()) * 100);
		return rounded + "%";
	}

	/**
	 * Divides by 1024 while the size is above 1023, up to five times (petabytes), rounding to a
	 * whole number at each step. Example: 1536 bytes gives 1.5, rounded to 2, with the kilobyte
	 * key.
	 */
	public static String formatFileSize(double fileSize) {
		int format = 0;
		double actualSize = fileSize;
		while ((actualSize > 1023) && (format < 5)) {
			format++;
			actualSize = getRounded(actualSize / 1024, 0);
		}
		String unit = "";
		switch (format) {
		default:
		case 0:
			unit = UtilConstants.FORMAT_FILESIZE_UNIT_BYTE;
			break;
		case 1:
			unit = UtilConstants.FORMAT_FILESIZE_UNIT_KILOBYTE;
			break;
		case 2:
			unit = UtilConstants.FORMAT_FILESIZE_UNIT_MEGABYTE;
			break;
		case 3:
			unit = UtilConstants.FORMAT_FILESIZE_UNIT_GIGABYTE;
			break;
		case 4:
			unit = UtilConstants.FORMAT_FILESIZE_UNIT_TERABYTE;
			break;
		case 5:
			unit = UtilConstants.FORMAT_FILESIZE_UNIT_PETABYTE;
			break;
		}

		// The size is shown without decimals, and the unit key goes in as a message argument.
		return UtilConstants.getMsg(UtilConstants.FORMAT_FILESIZE, formatDecimal(actualSize, 0), unit);
	}

	/** formats a growth factor (e.g. 1.05) as a percentage change */
	@GeoRange
	public static String formatGeoAsPercent(double number) {
		// 1.05 gives 0.05 * 100, about 5, which formatAsPercent rounds to 5%.
		return formatAsPercent((number - 1.0) * 100.0);
	}

	/**
	 * Strings are parsed with ',' and '$' stripped; any other non-Number makes NumberFormat.format
	 * throw IllegalArgumentException.
	 */
	public static String formatNumber(Object number) {
		if (number instanceof String) {
			number = parseDouble((String) number);
		}
		return getFmt().format(number);
	}

	/** returns, e.g., 3 per 1m */
	public static String formatPer(double inputValue) {
		try {
			assert inputValue < .01;

			// Finds the smallest power of ten, starting at 10, that lifts the value to at least 1:
			// 0.003 needs 1000 and gives "3 per 1,000", while 0.000003 gives "3 per 1m". An input
			// of 0 drives the multiplier to Infinity, which formatWithUnits rejects and the catch
			// rewraps.
			double multiplier = 10;
			while ((multiplier * Math.abs(inputValue)) < 1) {
				multiplier *= 10;
			}

			return formatDecimal((inputValue * multiplier), 4) + " per " + formatWithUnits(multiplier);
		} catch (Throwable e) {
			// Any failure, including the assertion, is rethrown with the input value in the
			// message.
			throw new IllegalStateException("While formatting " + inputValue, e);
		}
	}

	/**
	 * Prefers years of 252 trading days, then quarters of 63, each only when the quotient shows at
	 * most one decimal. Example: 378 days is 1.5y; 315 days is 1.25 years, which has too many
	 * decimals, so it becomes 5q; 100 days fits neither and prints as 100 days.
	 */
	public static String formatWithTradingDays(double days) {
		String tryLong = formatWithTradingDaysHelper(days, 252, "y");
		if (tryLong != null) return tryLong;

		String tryQuarters = formatWithTradingDaysHelper(days, 63, "q");
		if (tryQuarters != null) return tryQuarters;

		// Any count up to 1, including zero or a negative count, prints as "1 day".
		if (days <= 1) return "1 day";

		return getFmt().format(days) + " days";
	}

	/** uses k, m, b, t or q suffixes for large numbers */
	public static String formatWithUnits(double from) {
		// Passing true sends nonzero values below 0.01 in magnitude to formatPer.
		return formatWithUnits(from, true);
	}

	public static String formatWithUnits(double from, boolean countRemainingDigitsAsPercentOrDecimalPoints) {
		if (Double.isInfinite(from)) {
			throw new IllegalStateException("Infinity not an expected value");
		}

		if (Double.isNaN(from)) return "?";

		double absVal = Math.abs(from);
		// Tiny nonzero values become ratios such as "3 per 1,000" when the flag is set; otherwise
		// they fall through to the formats below, which allow up to six decimals.
		if (absVal < 0.01 && absVal > 0) {
			if (countRemainingDigitsAsPercentOrDecimalPoints) return formatPer(from);
		}

		int unitIndex = 0; /* denominations[0] means none */
		NumberFormat[] formats = ensureDecFormats();

		boolean isNegative = from < 0;
		double suppliedAsPositive = absVal;

		// Scaling starts only at one million, so values from 1,000 to 999,999 print in full with
		// grouping and the first suffix emitted is "m". Example: 2,500,000 divides twice to 2.5
		// with unitIndex 2 and prints as 2.5m.
		if (suppliedAsPositive >= 1000000) {
			while (suppliedAsPositive >= 1000) {
				unitIndex++;
				suppliedAsPositive /= 1000;
			}
		}
		// Past "q" (10^15) no suffix exists, so values of 10^18 and above print as a power of
		// 1000.
		if (unitIndex > 5) {
			if (suppliedAsPositive == 1) {
				return "1000^" + unitIndex;
			} else {
				String format = formats[0].format(suppliedAsPositive) + "* 1000^" + unitIndex;

				Log.warning("This seems way to big:" + format);
				return format;
			}
		}

		// The number of fraction digits shrinks as magnitude grows: at least 10,000 gets none,
		// above 1000 one, above 10 two, above 1 three, above .01 four, above .001 five, and
		// anything else six.
		double positive = Math.abs(suppliedAsPositive);
		NumberFormat format = null;
		if (positive >= 10000) format = formats[0];
		else if (positive > 1000) format = formats[1];
		else if (positive > 10) format = formats[2];
		else if (positive > 1) format = formats[3];
		else if (positive > .01) format = formats[4];
		else if (positive > .001) format = formats[5];
		else {
			format = formats[6];
		}

		// The sign is added by hand because only the absolute value was scaled and formatted.
		String neg = "";
		if (isNegative) neg = "-";
		String number = neg + format.format(suppliedAsPositive);
		String denom = denominations[unitIndex];

		return number + denom;
	}

	/**
	 * A Double NaN gives "?"; Strings are parsed with ',' and '$' stripped; null and other types
	 * go to ExceptionUtil.throwUnsupported.
	 */
	public static String formatWithUnits(Object val) {
		double v;
		if (val instanceof Double && ((Double) val).isNaN()) {
			return "?";
		} else if (val instanceof String) {
			v = parseDouble((String) val);
		} else if (val instanceof Number) {
			v = ((Number) val).doubleValue();
		} else {
			throw ExceptionUtil.throwUnsupported(val);
		}
		return formatWithUnits(v);
	}

	public static double getChange(Object orig, Object value) {
		Number origNum = (Number) orig;
		Number valueNum = (Number) value;
		double ovDouble = origNum.doubleValue();
		// Percent change from orig to value: 50 to 60 gives 120 - 100 = 20. Both arguments must be
		// Numbers.
		return (valueNum.doubleValue() / ovDouble) * 100 - 100;
	}

	/**
	 * Lazily creates the default-locale formatter for the current thread; 20 fraction digits
	 * replaces the default limit of 3, so values are not rounded here.
	 */
	public static NumberFormat getFmt() {
		NumberFormat dec = fmt.get();
		if (dec == null) {
			dec = NumberFormat.getInstance();
			dec.setMaximumFractionDigits(20);
			fmt.set(dec);
		}
		return dec;
	}

	public static int getNumberOfDigits(double val) {
		// For values of 1 and above, counts the digits before the decimal point: 999 gives 3 and
		// 1000 gives 4.
		return ((int) Math.floor(Math.log10(val)) + 1);
	}

	public static char getPeriod() {
		return DecimalFormatSymbols.getInstance().getDecimalSeparator();
	}

	public static boolean hasFiniteValue(double[] vals) {
		// Each double is boxed to a Double, so isFinite(Object) takes its Double branch; an empty
		// array gives false.
		for (double x : vals) {
			if (isFinite(x)) return true;
		}
		return false;
	}

	/**
	 * Only Double instances can count as finite; Float, Integer, other Numbers and null all return
	 * false.
	 */
	public static boolean isFinite(Object d) {
		if (d instanceof Double) {
			return Double.isFinite((Double) d);
		} else {
			return false;
		}
	}

	/**
	 * A null argument returns false without unboxing because isFinite rejects it first; values
	 * within 0.00001 of zero count as zero.
	 */
	public static boolean isNonZero(Double from) {
		if (isFinite(from)) {
			return !equal(from, 0);
		}
		return false;
	}

	/**
	 * Integer and Long compare exactly as longs, and other Numbers compare their double value;
	 * null and non-Numbers are not zero.
	 */
	public static boolean isZero(Object obj) {
		if (obj instanceof Number) {
			if (obj instanceof Integer || obj instanceof Long) {
				return ((Number) obj).longValue() == 0;
			}
			return ((Number) obj).doubleValue() == 0;
		}
		return false;
	}

	public static double max(double... vals) {
		// An empty argument list returns -Double.MAX_VALUE; NaN entries never pass the comparison
		// and are skipped.
		double max = -Double.MAX_VALUE;
		for (double val : vals) {
			if (val > max) {
				max = val;
			}
		}
		return max;
	}

	public static double min(double... vals) {
		// An empty argument list returns Double.MAX_VALUE; NaN entries are skipped, as in max.
		double min = Double.MAX_VALUE;
		for (double x : vals) {
			if (min > x) min = x;
		}
		return min;
	}

	public static double parseCash(String text) {
		// Tries the default-locale currency format first, then parseDouble; if both fail, the
		// exception wraps the first ParseException, not the fallback's failure.
		try {
			return NumberFormat.getCurrencyInstance().parse(text).doubleValue();
		} catch (ParseException e) {
			try {
				return parseDouble(text);
			} catch (Throwable t) {
				throw ExceptionUtil.wrap(e);
			}
		}
	}

	/**
	 * Parses a Number or a String such as 1,234.1245. Only ',' and '$' are stripped; use
	 * {@link #parseUserDouble(String)} for locale-aware parsing.
	 * 
	 * @see #parseUserDouble(String)
	 */
	public static double parseDouble(Object supplied) {

		// A null argument falls through to the exception.
		if (supplied instanceof Number) return ((Number) supplied).doubleValue();
		if (supplied instanceof String) return parseDouble((String) supplied);

		throw new IllegalStateException("Cannot parse  " + supplied + " as a double");
	}

	public static double parseDouble(String from) {
		assert from != null;
		// After stripping, Double.parseDouble also accepts exponent forms such as 1e3; a blank
		// result throws NumberFormatException from preformat.
		return Double.parseDouble(preformat(from));
	}

	public static int parseInt(String from) {
		// "1,000" parses to 1000; any decimal point makes Integer.parseInt throw.
		return Integer.parseInt(preformat(from));
	}

	/** @see #parseDouble(String) */
	public static long parseLong(String text) {
		return Long.parseLong(preformat(text));
	}

	/**
	 * @see #parseDouble(Object)
	 */
	public static double parseUserDouble(String from) {
		assert from != null;
		// Uses the default locale's grouping separator and currency symbol, then
		// NumberFormat.parse, which stops at the first character it cannot read;
		// Double.parseDouble is the fallback only when nothing at the start parses.
		String preformat = preformatForUser(from);
		try {
			return getFmt().parse(preformat).doubleValue();
		} catch (ParseException e) {
			return Double.parseDouble(preformat);
		}
	}

	/**
	 * Parses a number of trading days. Accepts the suffixes d, day and days, q (63 days) and y (252 days).
	 */
	public static double parseWithTradingDays(String input) {
		// Input that StringUtil.isEmpty accepts counts as 0 days.
		if (StringUtil.isEmpty(input)) return 0;
		try {
			String multipliers = "days, day, d, q, y";
			// Order matters: "day" is tried before "y", since otherwise "5day" would match "y" and
			// try to parse "5da". Example: "2q" gives 2 * 63 = 126, and "3 days" gives 3 because
			// the number part is trimmed.
			String[] split = multipliers.split(" *, *");
			double[] mMult = new double[] {1, 1, 1, 63, 252};

			for (int i = 0; i < split.length; i++) {
				String end = split[i];
				if (input.endsWith(end)) {
					String number = input.substring(0, input.length() - end.length());
					return parseUserDouble(number) * mMult[i];
				}
			}
			return parseUserDouble(input);
		} catch (Throwable e) {
			// Any parse failure surfaces as a UserException carrying the cause.
			throw new UserException("Could not parse " + input + " as a valid number of days", e, true);
		}
	}

	/**
	 * Parses a number with an optional k, m, b, t or q suffix, or a ratio such as "3 per 1m".
	 */
	public static double parseWithUnits(String input) {
		String preformatted = preformatForUser(input);

		// A ratio is split around "per" and each side is parsed recursively: "3 per 1m" is 3 /
		// 1,000,000.
		if (preformatted.contains("per")) {
			String[] split = preformatted.split("per");
			assert split.length == 2;
			return parseWithUnits(split[0]) / parseWithUnits(split[1]);
		}

		// The last character decides whether a suffix multiplier applies; preformatForUser has
		// already rejected an empty string.
		char end = preformatted.charAt(preformatted.length() - 1);

		double mMult = 0;
		if (Character.isAlphabetic(end)) {
			switch (end) {
			case 'b':
				mMult = 1000000000;
				break;
			case 'k':
				mMult = 1000;
				break;
			case 'm':
				mMult = 1000000;
				break;
			case 'q':
				mMult = 1000000000000000.0;
				break;
			case 't':
				mMult = 1000000000000.0;
				break;
			case 'y':
				throw new IllegalStateException(preformatted + " is not an expected value");
			default:
				break;
			}

			double value = parseUserDouble(preformatted.substring(0, preformatted.length() - 1)) * mMult;
			// Results of a million and above are rounded to a whole number, so "1.2345678m" gives
			// 1234568; "k" values keep their fraction.
			if (mMult >= 1000000) {
				value = (double) Math.round(value);
			}
			return value;
		} else {
			return parseUserDouble(preformatted);
		}
	}

	/** recreates the thread-local formats */
	public static void reset() {
		// Fresh ThreadLocal objects drop the cached formats of every thread, since the old ones
		// are no longer reachable; each thread rebuilds them on its next call.
		fmt = new ThreadLocal<>();
		decFormatLocal = new ThreadLocal<>();
	}

	public static double roundToSignificantFigures(double num, int n) {
		// Zero is returned early because log10(0) is -Infinity.
		if (num == 0) {
			return 0;
		}

		// d is the digit count of the integer part, and power shifts the n wanted digits to just
		// before the decimal point. Example: 12345 with n = 2 gives d = 5 and power -3, so 12.345
		// rounds to 12 and scales back to 12000.
		final double d = Math.ceil(Math.log10(num < 0 ? -num : num));
		final int power = n - (int) d;

		final double magnitude = Math.pow(10, power);
		final long shifted = Math.round(num * magnitude);
		return shifted / magnitude;
	}

	/** scales a suggested font size against a 1280x900 reference screen, rounded to quarter steps */
	public static float scaleFont(float suggestedOSSize, float width, float height) {
		// suggestedDPI is the scale relative to 96, and anything below 1.2 is treated as 1. The
		// screen is compared with 1280x900 times that scale: the size shrinks when the screen is
		// smaller and, above twice that size, grows by half the ratio; the result is never below
		// 1. Example: size 96 on 3840x2160 gives ratios 3 and 2.4, so the scale is 2.4 / 2 = 1.2.
		float defaultDPI = 96;

		float size = suggestedOSSize;
		float suggestedDPI = size / defaultDPI;

		if (suggestedDPI < 1.2F) {
			suggestedDPI = 1;
		}

		float widthRatio = width / (1280f * suggestedDPI);
		float heightRatio = height / (900f * suggestedDPI);
		float ideal = Math.min(widthRatio, heightRatio);

		float totalDPI = suggestedDPI;

		if (ideal < 1) {
			totalDPI = totalDPI * ideal;
		} else if (ideal > 2) {
			Log.config("Sizing would make everything too small, so scaling up", "ui.size");
			totalDPI = totalDPI * ideal / 2f;
		}

		if (totalDPI < 1) {
			totalDPI = 1;
		}
		// Rounds to the nearest 0.25: 1.2 * 4 = 4.8 rounds to 5, giving 1.25.
		return Math.round(totalDPI * 4f) / 4f;
	}

	/**
	 * Collects the indexes of NaN and infinite entries and removes them, so the returned array
	 * holds only the finite values in their original order.
	 */
	public static double[] selectNonFinite(double[] vals) {
		ArrayList<Integer> indexes = new ArrayList<>();
		for (int i = 0; i < vals.length; i++) {
			if (!isFinite(vals[i])) indexes.add(i);
		}
		return ArrayUtils.removeAll(vals, ListUtil.toIntArray(indexes));
	}

	public static double toDouble(Object data) {
		// null maps to NaN and Booleans to 1 or 0; Strings are parsed with ',' and '$' stripped.
		if (data instanceof Number) return ((Number) data).doubleValue();
		else if (data == null) return Double.NaN;
		else if (data instanceof String) return parseDouble((String) data);
		else if (data instanceof Boolean) return (Boolean) data ? 1 : 0;
		else throw new IllegalStateException("Cannot parse " + data + " as double");
	}

	@GeoRange
	public static double toGeoFromPercent(double percent) {
		// Converts a percent to a growth factor, the inverse of toPercentFromGeo: 5 gives 1.05.
		return ((percent) / 100.0D) + 1D;
	}

	public static int toInteger(Object data) {
		if (data instanceof String) {
			return parseInt((String) data);
		}
		// Numbers are truncated by intValue, so 3.9 gives 3.
		return ((Number) data).intValue();
	}

	public static long toLong(Object dur) {
		if (dur == null) throw new IllegalStateException("Cannot convert null");
		if (dur instanceof Number) return (((Number) dur).longValue());
		throw ExceptionUtil.throwUnsupported(dur);
	}

	public static double toPercentFromGeo(double increase) {
		// NaN maps to 0 percent; otherwise 1.05 gives about 5.
		if (Double.isNaN(increase)) return 0;
		double toPercentage = (increase - 1D) * 100d;
		assert !Double.isNaN(toPercentage) : increase + " turns into NAN";
		return toPercentage;
	}

	protected static String preformatForUser(String from) {
		// Strips the default locale's grouping separator and trims, then removes its currency
		// symbol; a string left empty throws NumberFormatException.
		String result = StringUtils.remove(from, getComma()).trim();
		result = StringUtils.remove(result, DecimalFormatSymbols.getInstance().getCurrencySymbol());
		if (result.length() == 0) {
			throw new NumberFormatException(result + " is not a number");
		}
		return result;
	}

	private static NumberFormat[] ensureDecFormats() {
		DecimalFormat[] decFormats = decFormatLocal.get();
		// Built once per thread on first use, with all eight patterns created together.
		if (decFormats == null) {
			decFormats = initFormats(8);
			decFormatLocal.set(decFormats);
		}
		return decFormats;
	}

	private static String formatWithTradingDaysHelper(double days, double divideBy, String unit) {
		if (days >= divideBy) {
			double fraction = days / divideBy;
			String formatted = getFmt().format(fraction);
			// period becomes the count of characters from the separator to the end: "1.5" gives 2
			// and is accepted, while "1.25" gives 3 and is not. With no separator, indexOf returns
			// -1, which is also accepted.
			int period = formatted.indexOf(getPeriod());
			if (period > 0) {
				period = formatted.length() - period;
			}
			if (period < 3) return formatted + unit;
		}
		return null;
	}

	private static char getComma() {
		return DecimalFormatSymbols.getInstance().getGroupingSeparator();
	}

	private static double getRounded(Number from, int numDecimals) {
		double tens = Math.pow(10, numDecimals);
		// Math.round rounds halves up, so 2.5 with 0 decimals gives 3.
		return Math.round(from.doubleValue() * tens) / tens;
	}

	private static DecimalFormat[] initFormats(int positions) {
		DecimalFormat[] fmts = new DecimalFormat[positions];

		// Index 0 has no fraction part, and index i allows up to i optional digits, so trailing
		// zeros are dropped and 2.50 prints as 2.5, with grouping every three digits.
		fmts[0] = new DecimalFormat("###,###,###,###,###");
		for (int i = 1; i < positions; i++) {
			String afterPeriod = "";
			for (int j = 0; j < i; j++) {
				afterPeriod += "#";
			}
			fmts[i] = new DecimalFormat("###,###,###,###,###." + afterPeriod);
		}
		return fmts;
	}

	private static String preformat(String from) {
		// Unlike preformatForUser, strips the literal ',' and '$' whatever the locale.
		String result = StringUtils.remove(from, ",").trim();
		result = StringUtils.remove(result, "$");
		if (result.length() == 0) {
			throw new NumberFormatException(result + " is not a number");
		}
		return result;
	}
}
