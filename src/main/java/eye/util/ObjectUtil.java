/*
 * Null-tolerant comparison and equality helpers, plus a display formatter that picks a rendering
 * by type, sending Numbers to NumberUtil.formatWithUnits and Dates to DateUtil.displayFormat.
 */
package eye.util;

import java.util.Date;

import org.apache.commons.lang3.ArrayUtils;

public class ObjectUtil {

	/**
	 * Nulls sort before any value; a pair that is not both Comparable returns 0 once assertions
	 * are disabled.
	 */
	public static int compare(Object a, Object b) {
		if (a ==null || b == null) {
			if (a==null && b==null) {
				return 0;
			}
			if (a==null) {
				return -1;
			}
			return 1;
		}
		if (a instanceof Comparable && b instanceof Comparable) {
			return ((Comparable) a).compareTo(b);
		}
		assert false:"Why is "+a+" or "+b+" not comparable?";
		return 0;
	}

	public static boolean equals(Object o1, Object o2) {
		if (o1==o2) {
			return true;
		}
		if (o1 == null || o2 == null) {
			return false;
		}
		return o1.equals(o2);
	}

	/**
	 * The checks run in order, so an object that is both a UserException and a Namable shows its
	 * message.
	 */
	public static String format(Object o) {
		String result;
		if (o == null) {
			result = "";
		} else if (o instanceof Number) {
			result = NumberUtil.formatWithUnits(o);
		} else if (o instanceof Date) {
			return DateUtil.displayFormat.format(o);
		} else if (o instanceof String) {
			result = (String) o;
		} else if (o.getClass().isArray()) {
			result = ArrayUtils.toString(o);
		} else if (o instanceof UserException) {
			result = ((UserException) o).getMessage();
		} else if (o instanceof Namable) {
			result = ((Namable) o).toHandle();
		} else {
			result = o + "";
		}
		return result;
	}

	public static String format(Object... objects) {
		StringBuilder result = new StringBuilder();
		// Each item is preceded by a space, so the result starts with one; no items give an empty
		// string.
		for (Object o : objects) {
			result.append(" ");
			String formatted = format(o);
			result.append(formatted);
		}
		return result.toString();
	}

	public static boolean notEquals(Object o1, Object o2) {
		return !equals(o1, o2);
	}

}
