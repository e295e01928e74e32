/*
 * Static helpers for EyeTable data. They check contents (printable ASCII text, a column holding
 * some usable value, a single-row summary number), pull columns out as dates or doubles, turn
 * growth factors into running net percentages, and clean up column names for labels. Each check
 * throws as soon as it fails or succeeds, rather than collecting results.
 */
package eye.transfer;

import eye.util.StringUtil;
import eye.util.UserException;
import eye.util.ValidationException;

import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class EyeTableUtil {
	/**
	 * Matches "plot" optionally followed by a dash and lowercase letters.
	 */
	private static Pattern plotMod = Pattern.compile("plot([-][a-z]+)?");

	public static void checkForNonASCII(EyeTable a) {
		for (int i = 0; i < a.size(); i++) {
			for (int c = 0; c < a.getColumnCount(); c++) {
				Object o = a.getValueAt(i, c);
				if ((o instanceof String) && !StringUtils.isAsciiPrintable((String) o)) {
					// Stops at the first non-printable string, naming the row, that row's first
					// value and the column.
					throw new UserException("On row " + i + "(" + a.get(i, 0) + ") for " + a.getColumnNames().get(c) + " : " + o, false);
				}
			}
		}
	}

	public static ArrayList<Date> createDateList(EyeTable t, int column) {
		ArrayList<Date> dates = new ArrayList<>();
		for (int i = 0; i < t.getRowCount(); i++) {
			// Each value must be a non-null Long of epoch milliseconds; the unboxing cast fails
			// otherwise.
			long l = (Long) t.getValueAt(i, column);
			dates.add(new Date(l));
		}
		return dates;
	}

	public static double[] createDoubleColumn(EyeTable t, int i) {
		double a[] = new double[t.getRowCount()];
		for (int r = 0; r < t.getRowCount(); r++)
			a[r] = ((Number) t.getValueAt(r, i)).doubleValue();

		return a;
	}

	public static double[] createDoubleColumn(EyeTable t, String name) {
		return createDoubleColumn(t, t.findColumn(name));
	}

	/**
	 * given a list of percent change, return net percent change as historical
	 * columns
	 */
	public static double[] createNetPercentColumn(double[] perArr) {
		double d[] = new double[perArr.length];
		double value = 100;
		for (int i = 0; i < perArr.length; i++) {
			d[i] = (value - 100);
			value *= perArr[i];
		}
		return d;
	}

	/** strip out "plot-*" */
	public static String getNameAsLabel(String in) {
		// Every plot match is removed, not only a leading one, before separators are added.
		return StringUtil.addSepToJavaNormalFormName(plotMod.matcher(in).replaceAll(""), " ");
	}

	/** while normally you can have empty columns, that's not always an option */
	public static void validateColumnHasValue(EyeTable table, int col) {
		for (int row = 0; row < table.getRowCount(); row++) {
			Object val = table.get(row, col);
			if (val instanceof Number) {
				double d = ((Number) val).doubleValue();
				if (Double.isFinite(d) && d != 0)
					return;
			}
			else if (val != null)
				return;
		}

		throw new ValidationException(table.toPrettyStringRow(0, true) + " column " + table.getColumnNames().get(col) + " Must have a non zero value");
	}

	/** find a value that should match the header. Useful for finding some goal summation */
	public static class Summary {
		/**
		 * The table must have exactly one row, and the named cell must hold a Number.
		 */
		public static double require(EyeTable table, String col) {
			if (table.getRowCount() != 1)
				throw new IllegalStateException(table.toPrettyString() + " should have exactly one row");

			Object val = table.getValueAt(0, col);
			if (val instanceof Number)
				return ((Number) val).doubleValue();

			throw new IllegalStateException(table.toPrettyStringRow(0, true) + " must contain a number with value" + col);
		}
	}
}
