/*
 * Enumerates the kinds of values a table column can hold. Each kind can parse itself from a name
 * or label, format a value for display, check a value's type and answer whether it is numeric or a
 * list. Constants given a label are navigation types, and only those are matched when finding an
 * internal link type.
 */
package eye.transfer;

import eye.page.stock.EyeRef;
import eye.service.stock.SignalReason;
import eye.util.DateUtil;
import eye.util.NumberUtil;
import eye.util.ObjectUtil;
import eye.util.StringUtil;

import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

public enum EyeType {
	Boolean("True/False"), Float("Number"), Price, String, Integer, Long, Date, Percent, DateTime, DateOnly, Op, Prop, pickFilter("Stock Screener"), tradingModel("Trading Model"), watchlist("Watchlist"), stockPick("Trading Model"), macro("Formula"), account, visuals(
			"Visuals Test"), StringList, DateList, watchPick("Trading Model"), holding("home"), note, Coded, course("Course"), homework("Homework"), simOrder("Order"), portfolio("Portfolio");

	private String label;
	/**
	 * True only for constants built with a label.
	 */
	public boolean isNavType;

	EyeType() {
	}

	EyeType(String label) {
		this.label = label;
		isNavType = true;
	}

	public static EyeType getInternalLinkType(String label) {
		// A label without "-link" never matches; otherwise the first navigation type in
		// declaration order whose name or URL-safe label it contains is returned.
		if (!label.contains("-link"))
			return null;

		for (EyeType t : values()) {
			if (!t.isNavType)
				continue;

			if (StringUtil.containsAny(label, t.name(), t.getUrlSafeLabel()))
				return t;
		}

		return null;
	}

	/** given a name (e.g. signal) return inferred type (e.g. float) */
	public static EyeType guessType(String name) {
		// A name starting with one of the listed prefixes is taken as Boolean; any other name is
		// Float.
		if (StringUtil.startsWith(name, "is,high,low,rebalance,not,has".split(",")))
			return Boolean;
		return Float;
	}

	/** name or label */
	public static EyeType parse(String eyeTypeName) {
		// Lowercases the input and drops spaces before comparing it to names and labels, so "Stock
		// Screener" gives pickFilter. Since tradingModel, stockPick and watchPick share a label,
		// "Trading Model" resolves to tradingModel, the first one declared. Unknown text throws.
		String n = eyeTypeName.toLowerCase().replace(" ", "");
		for (EyeType t : values()) {
			if (n.equals(t.name().toLowerCase()))
				return t;

			if (t.label != null) {
				if (n.equals(t.label.toLowerCase().replace(" ", "")))
					return t;
			}
		}

		throw new IllegalStateException(n + " should be a eye type");
	}

	public String format(Object value) {
		// Null formats as an empty string for every type.
		if (value == null)
			return "";

		switch (this) {
		case DateTime:
			return DateUtil.displayTimeFormat.format(value);
		case Date:
			// Date values that are already strings are passed through unchanged.
			if (value instanceof String)
				return (String) value;
			return DateUtil.displayFormat.format(value);
		case DateList:
			return ArrayUtils.toString(value);
		case StringList:
			if (value instanceof String[])
				return SignalReason.toPrettyString((String[]) value);
			return value.toString();
		case Float:
			return NumberUtil.formatWithUnits(value);
		case Long:
			return NumberUtil.formatNumber(value);
		case Price:
			// Price gets a "$" prefix and three decimals, and expects a Number.
			return "$" + NumberUtil.formatDecimal((Number) value, 3);
		case Integer:
			return ObjectUtil.format(value);
		case Percent:
			return NumberUtil.formatAsPercent(value);
		case pickFilter:
		case homework:
			// Link types render as HTML anchors showing the record label, or "link" when the value
			// is not an EyeRef.
			if (value instanceof EyeRef)
				return "<HTML><a href=''>" + ((EyeRef) value).recordLabel + "</a>";
			return "<HTML><a href=''>link</a>";
		default:
			return ObjectUtil.format(value);
		}
	}

	/**
	 * Needs a label; getInternalLinkType only calls it on navigation types, which always have one.
	 */
	public String getUrlSafeLabel() {
		return label.replace(" ", "").toLowerCase();

	}

	/**
	 * Integer and Long are excluded here, though isNumeric counts them.
	 */
	public boolean isFloat() {
		switch (this) {
		case Float:
		case Price:
		case Percent:
			return true;
		default:
			return false;
		}
	}

	public boolean isList() {
		return this == DateList || this == StringList;
	}

	public boolean isNumeric() {
		switch (this) {
		case Float:
		case Price:
		case Integer:
		case Long:
		case Percent:
			return true;
		default:
			return false;
		}
	}

	public String label() {
		if (label == null)
			return name();

		return label;
	}

	/** if there are two words, return the 2nd */
	public String shortLabel() {
		if (label == null)
			return name();

		// Takes the text after the last space, so "Trading Model" gives "Model"; a one-word label
		// such as "Watchlist" is returned whole, because -1 + 1 is 0.
		int i = label.lastIndexOf(" ") + 1;
		if (i != -1)
			return label.substring(i);

		return label;
	}

	/** basic checks */
	public boolean typeCheck(Object o) {
		// Null passes for every type.
		if (o == null)
			return true;

		// With assertions on, this rejects boxed java.lang.Float values, because an enum constant
		// is not a type name in an instanceof.
		assert !(o instanceof Float) : o + " should never be a float";

		switch (this) {
		case StringList:
			return (o instanceof String[] || o instanceof List);
		case Float:
		case Long:
		case Integer:
		case Percent:
			return (o instanceof Number);
		case String:
			return (o instanceof String || o instanceof Enum);

		default:
			break;
		}

		// Price, dates, link types and other kinds not listed accept any value.
		return true;
	}
}
