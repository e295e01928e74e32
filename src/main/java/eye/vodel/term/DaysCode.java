/*
 * Wraps a number of trading days as a coded value. Its label comes from
 * NumberUtil.formatWithTradingDays and its server value is the raw number. DayFormatter parses
 * typed text into a single DaysCode and offers quarter and year suggestions for an empty field.
 */
package eye.vodel.term;

import eye.util.NumberUtil;
import eye.util.StringUtil;
import eye.util.collection.ListUtil;

import java.util.List;
import java.util.regex.Pattern;

public class DaysCode implements ValueFormatter.CodedValue {
	private final double value;
	private final String label;

	public DaysCode(double d) {
		this.value = d;
		this.label = NumberUtil.formatWithTradingDays(d);
	}

	@Override
	public String getDescription() {

		// A label containing day just gains "trading"; otherwise y and q are spelled out, so a
		// label of 2q reads "2 quarter(s) ".
		if (label.contains("day")) {
			return label.replace("day", "trading day");
		} else {
			String label2 = label.replace("y", " years(s)");
			return label2.replace("q", " quarter(s) ");
		}

	}

	@Override
	public String getLabel() {
		return label;
	}

	@Override
	public Object getServerValue() {
		return value;
	}

	@Override
	public String toString() {
		return "day[" + value + "]";
	}

	public static class DayFormatter implements ValueFormatter<DaysCode> {
		/**
		 * Matches digits, optional spaces, then any run of the letters q, d, a, y, s, such as "3
		 * days" or "1q"; decimals such as 1.5y do not match.
		 */
		private static Pattern formatPattern = Pattern.compile("[0-9]+[ ]*[qdaysy]*");

		@Override
		public boolean addSuggestions(List s, String text) {
			if (StringUtil.isEmpty(text)) {
				// The padded spaces are part of each suggestion string.
				s.addAll(ListUtil.create(" 1q ", " 2q ", " 3q ", " 1y ", " 2y "));
				return true;
			}
			return false;
		}

		@Override
		public DaysCode get(Object serverValue) {
			return new DaysCode(NumberUtil.parseDouble(serverValue));
		}

		@Override
		public boolean handles(Object text) {
			if (text instanceof String) {
				formatPattern = Pattern.compile("[0-9]+[ ]*[qdaysy]*");
				return formatPattern.matcher((String) text).matches();
			} else if (text instanceof Number || text instanceof DaysCode) {
				return true;
			}
			return false;
		}

		@Override
		public List<DaysCode> parse(String text) {
			double d = NumberUtil.parseWithTradingDays(text);
			return ListUtil.create(new DaysCode(d));
		}

		@Override
		public String toString() {
			return DayFormatter.class.getSimpleName();
		}
	}

}
