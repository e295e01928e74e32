package eye.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.time.DateUtils;
import org.apache.commons.lang3.time.FastDateFormat;

/**
 * Dates as the user reads and types them ("M-d-yyyy", e.g. "1-4-1995" is January 4, 1995) and as the
 * server sends and expects them ("yyyy-MM-dd"). "Pure" dates are at midnight, local time.
 */
public class DateUtil {

	/**
	 * Month and day take one or two digits, so "01-04-1995" also parses.
	 */
	private static final String USER_PATTERN = "M-d-yyyy";

	// FastDateFormats are thread safe
	public static FastDateFormat displayFormat;
	public static FastDateFormat displayTimeFormat;
	public static FastDateFormat serverFormat;
	/** log time stamps */
	public static FastDateFormat splunkLoggingFormat;
	/** names and start times of tasks, e.g. "2012-05-05_21:48:15" */
	public static FastDateFormat taskFormat;

	static {
		// Run at class load, so the formats are set before any use.
		reset();
	}

	/** (re)creates the formats, so they follow a changed default locale */
	public static void reset() {
		displayFormat = FastDateFormat.getInstance(USER_PATTERN);
		displayTimeFormat = FastDateFormat.getInstance(USER_PATTERN + " h:mm a");
		serverFormat = FastDateFormat.getInstance("yyyy-MM-dd");
		// Z writes a numeric zone offset such as -0800.
		splunkLoggingFormat = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss.SSS Z");
		taskFormat = FastDateFormat.getInstance("yyyy-MM-dd_HH:mm:ss");
	}

	public static Date addDays(Date date, int days) {
		return DateUtils.addDays(date, days);
	}

	public static Date addMonths(Date date, int months) {
		return DateUtils.addMonths(date, months);
	}

	public static Date addYears(Date date, int years) {
		return DateUtils.addYears(date, years);
	}

	/** in display format; null gives "" */
	public static String format(Date date) {
		return date == null ? "" : displayFormat.format(date);
	}

	/** a range such as "1-4-1995 to 3-2-2006"; a null end is left blank */
	public static String format(Date from, Date to) {
		// Either end may be null and shows as blank.
		return format(from) + " to " + format(to);
	}

	/** a number of days as "12 days", "5 months" or "2.5 years" */
	public static String formatPeriod(int days) {
		if (days < 60)
			return days + " days";
		if (days < 730)
			return Math.round(days / 30.4) + " months";
		// 1000 gives "2.7 years" (2.74); the default locale picks the decimal mark.
		return String.format("%.1f years", days / 365.25);
	}

	public static Date getPure(Date date) {
		// Drops the time of day in the default time zone.
		return DateUtils.truncate(date, Calendar.DATE);
	}

	/** today at midnight */
	public static Calendar getPureCal() {
		return DateUtils.truncate(Calendar.getInstance(), Calendar.DATE);
	}

	/** today at midnight */
	public static Date getPureDate() {
		return getPureCal().getTime();
	}

	public static int getYear(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		return cal.get(Calendar.YEAR);
	}

	/** yesterday at midnight */
	public static Date getYesterday() {
		return addDays(getPureDate(), -1);
	}

	/** true if date lies more than days days before now */
	public static boolean isDaysOlder(Date date, int days) {
		// Measured from now, not from midnight, so the time of day counts.
		return date.before(addDays(new Date(), -days));
	}

	/** from <= date <= to, where a null bound is open */
	public static boolean isInOrder(Date from, Date date, Date to) {
		// Bounds are inclusive: a date equal to from or to is in order.
		return (from == null || !date.before(from)) && (to == null || !date.after(to));
	}

	public static boolean isPure(Date date) {
		return date.equals(getPure(date));
	}

	public static boolean isToday(Date date) {
		return DateUtils.isSameDay(date, new Date());
	}

	/**
	 * Parses a date typed by the user: "M-d-yyyy" (also with '/'), or a bare year "yyyy" for January
	 * 1 of that year. The result is pure; an empty text gives null.
	 */
	public static Date parseUserDate(String text) {
		// Only null or "" give null; whitespace alone is trimmed and fails to parse.
		if (StringUtil.isEmpty(text))
			return null;
		// "1/4/1995" reads as "1-4-1995".
		String s = text.trim().replace('/', '-');
		// Four digits alone are a year, parsed as January 1 at midnight.
		SimpleDateFormat f = new SimpleDateFormat(s.matches("\\d{4}") ? "yyyy" : USER_PATTERN);
		// Non-lenient, so "2-30-2020" fails instead of rolling into March.
		f.setLenient(false);
		try {
			return f.parse(s);
		} catch (ParseException e) {
			// The checked parse failure becomes an error whose message is for the user.
			throw new DataEntryException(text + " is not a date like 1-31-2020 (month-day-year)");
		}
	}

	/** a Date as is, epoch milliseconds, or a text in server format or else user format */
	public static Date toDate(Object o) {
		if (o == null || o instanceof Date)
			return (Date) o;
		// Numbers are epoch milliseconds.
		if (o instanceof Number)
			return new Date(((Number) o).longValue());
		String s = o.toString();
		// Only yyyy-M-d shaped text takes the server format; anything else may throw
		// DataEntryException.
		if (!s.matches("\\d{4}-\\d\\d?-\\d\\d?"))
			return parseUserDate(s);
		try {
			return serverFormat.parse(s);
		} catch (ParseException e) {
			throw ExceptionUtil.wrap(e);
		}
	}
}
