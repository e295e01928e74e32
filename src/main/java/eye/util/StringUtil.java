package eye.util;

import java.util.Objects;
import java.util.regex.Matcher;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

public class StringUtil {

	/** "priceToBook" with " " gives "price To Book" */
	public static String addSepToJavaNormalFormName(String name, String sep) {
		// Quoted so a sep holding $ or \ is inserted literally; "HTMLPage" stays unchanged,
		// "page2Title" gives "page2 Title".
		return name.replaceAll("(?<=[a-z0-9])(?=[A-Z])", Matcher.quoteReplacement(sep));
	}

	/** each value of an Iterable (or the single value) padded to width, for aligned text tables */
	public static String columns(int width, Object values) {
		// A single value, null included, becomes one padded cell.
		if (!(values instanceof Iterable))
			return pad(String.valueOf(values), width);
		StringBuilder s = new StringBuilder();
		for (Object v : (Iterable<?>) values)
			s.append(pad(String.valueOf(v), width));
		return s.toString();
	}

	/** true if s contains any of the parts */
	public static boolean containsAny(String s, String... parts) {
		// An empty parts list gives false.
		for (String part : parts)
			if (s.contains(part))
				return true;
		return false;
	}

	public static boolean containsIgnoreCase(String s, String part) {
		// A null s or part gives false.
		return Strings.CI.contains(s, part);
	}

	/** upper-cases the first letter of every space separated word */
	public static String convertToTitleCase(String s) {
		StringBuilder b = new StringBuilder(s.length());
		boolean start = true;
		for (char c : s.toCharArray()) {
			b.append(start ? Character.toUpperCase(c) : c);
			// Only a space starts a new word; after a tab or dash the letter stays as is.
			start = c == ' ';
		}
		return b.toString();
	}

	/** s shortened to max characters plus "..." when it is longer; null stays null */
	public static String cutOff(String s, int max) {
		if (s == null || s.length() <= max)
			return s;
		// A cut result has max + 3 characters: cutOff("abcdef", 3) gives "abc...".
		return s.substring(0, max) + "...";
	}

	public static boolean equals(String a, String b) {
		return Objects.equals(a, b);
	}

	/** the part before the first sep, or all of s when sep is absent */
	public static String getPrefix(String s, String sep) {
		int i = s.indexOf(sep);
		return i == -1 ? s : s.substring(0, i);
	}

	/** the part after the last sep, or all of s when sep is absent */
	public static String getSuffix(String s, String sep) {
		int i = s.lastIndexOf(sep);
		// Skips the whole separator: getSuffix("a::b", "::") gives "b".
		return i == -1 ? s : s.substring(i + sep.length());
	}

	/** not null and not only whitespace */
	public static boolean hasContent(String s) {
		return StringUtils.isNotBlank(s);
	}

	/** null or "" */
	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	public static boolean isFirstLetterUpperCase(String s) {
		return !isEmpty(s) && Character.isUpperCase(s.charAt(0));
	}

	/** an optionally signed integer or decimal number such as "12", "-3.5" or ".5" */
	public static boolean isNumeric(String s) {
		// "5." is numeric too; "-", ".", "+5" and "1e3" are not.
		return s != null && s.matches("-?(\\d+\\.?\\d*|\\.\\d+)");
	}

	/** "My dock: Title 2" gives "myDockTitle2" */
	public static String javaNormalForm(String s) {
		StringBuilder b = new StringBuilder();
		// Any run of other characters, underscores and accented letters included, separates words
		// and is dropped.
		for (String word : s.split("[^A-Za-z0-9]+"))
			if (!word.isEmpty())
				b.append(b.length() == 0 ? lowerCaseFirstLetter(word) : upperCaseFirstLetter(word));
		return b.toString();
	}

	public static String lowerCaseFirstLetter(String s) {
		return StringUtils.uncapitalize(s);
	}

	public static boolean notEmpty(String s) {
		return !isEmpty(s);
	}

	/** s (null as "") padded with spaces on the right to width */
	public static String pad(String s, int width) {
		// Never truncates: a longer s is returned whole.
		return StringUtils.rightPad(s == null ? "" : s, width);
	}

	public static boolean startsWith(String s, String... prefixes) {
		// Case sensitive; a null s gives false.
		return Strings.CS.startsWithAny(s, prefixes);
	}

	public static String substring(String s, String after, String before) {
		return substring(s, after, before, false);
	}

	/**
	 * The text between the first after (null: the start) and the next before (null: the end).
	 * A delimiter that is not found throws when required, and otherwise counts as absent.
	 */
	public static String substring(String s, String after, String before, boolean required) {
		int start = 0;
		if (after != null) {
			int i = s.indexOf(after);
			if (i != -1)
				start = i + after.length();
			else if (required)
				throw new IllegalArgumentException("'" + after + "' not found in " + cutOff(s, 100));
		}
		int end = s.length();
		if (before != null) {
			// before is searched from the end of after, so it must follow it.
			int i = s.indexOf(before, start);
			if (i != -1)
				end = i;
			else if (required)
				throw new IllegalArgumentException("'" + before + "' not found in " + cutOff(s, 100));
		}
		// substring("a[b]c", "[", "]") gives "b".
		return s.substring(start, end);
	}

	/** the part after the first sep, or all of s when sep is absent */
	public static String substringAfter(String s, String sep) {
		int i = s.indexOf(sep);
		return i == -1 ? s : s.substring(i + sep.length());
	}

	public static String toFileName(String s) {
		return FileUtil.sanitizeFilename(s);
	}

	/** only the ASCII letters and digits of s */
	public static String toRestrictedAscii(String s) {
		// Spaces and punctuation are dropped too: "A-1 b" gives "A1b".
		return s.replaceAll("[^A-Za-z0-9]", "");
	}

	public static String upperCaseFirstLetter(String s) {
		return StringUtils.capitalize(s);
	}
}
