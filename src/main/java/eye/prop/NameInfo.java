package eye.prop;

import eye.util.StringUtil;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * What names look like: patterns for the kinds of literal text a user types, and the props of the
 * entity that terms are about.
 */
public class NameInfo {

    /** A compiled regular expression the whole text must match. */
    public static class Regex {
        private final Pattern pattern;

        Regex(String regex) {
            pattern = Pattern.compile(regex);
        }

        public boolean matches(String text) {
            return pattern.matcher(text).matches();
        }
    }

    /** The props of an entity, by name. */
    public static class Props {
        /**
         * Linked, so iteration and phrase lookups follow insertion order and the first match wins.
         */
        private final Map<String, Prop> map = new LinkedHashMap<>();

        public Map<String, Prop> getMap() {
            return map;
        }
    }

    /**
     * An optional sign and dollar, then digits with commas and an optional fraction, or a bare
     * fraction, e.g. -$1,234.50 or .5.
     */
    private static final String NUM = "[-+]?\\$?([0-9][0-9,]*(\\.[0-9]*)?|\\.[0-9]+)";

    /**
     * A k, m, b, t or q suffix may follow after spaces, e.g. "12.5 m".
     */
    public static final Regex number = new Regex(NUM + " *[kmbtqKMBTQ]?");
    /** Text that may be typed or pasted into a number field. */
    public static final Regex numberPart = new Regex("[-+0-9.,$%kmbtqKMBTQ ]*");
    public static final Regex percent = new Regex(NUM + "%");
    public static final Regex basePoints = new Regex(NUM + "bp");
    public static final Regex bool = new Regex("(?i)true|false");
    /**
     * Numeric parts split by -, / or ., or a month name followed by a day and a four-digit year.
     */
    public static final Regex date = new Regex("[0-9]{1,4}[-/.][0-9]{1,2}[-/.][0-9]{1,4}"
            + "|(?i)(jan|feb|mar|apr|may|jun|jul|aug|sep|oct|nov|dec)[a-z]*\\.? +[0-9]{1,2},? +[0-9]{4}");
    /**
     * Props may hold dots and dashes; variables may start with an underscore but hold neither.
     */
    public static final Regex prop = new Regex("[A-Za-z][A-Za-z0-9_.-]*");
    public static final Regex var = new Regex("[A-Za-z_][A-Za-z0-9_]*");

    private static NameInfo entity;

    /** The name info of the entity (stocks) the editors work on. */
    public static NameInfo getEntity() {
        // Every call goes through the synchronized init, so entity is seen after it was set.
        init();
        return entity;
    }

    public static synchronized void init() {
        // Synchronized so concurrent first calls create only one NameInfo.
        if (entity == null)
            entity = new NameInfo();
    }

    /**
     * Detail values end in "!" (Env.contains looks up plot_x, plot_x% and plot_x!): their columns go
     * last and grey, and tear sheet templates name them with an extension added.
     */
    public static boolean isDetail(String name) {
        return name.endsWith("!");
    }

    /** Plotted values are named plot_ (or plot-) and the name of what they plot. */
    public static boolean isPlotted(String name) {
        return StringUtil.startsWith(name, "plot_", "plot-");
    }

    public final Props allProps = new Props();
}
