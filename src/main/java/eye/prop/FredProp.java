package eye.prop;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A series of the St. Louis Fed's FRED data. */
public final class FredProp extends Prop {

    /** a FRED series page, or an ALFRED one naming its series by seid */
    private static final Pattern PERMALINK = Pattern.compile(
            "https://(fred\\.stlouisfed\\.org/series/|alfred\\.stlouisfed\\.org/series(/|\\?(.*&)?seid=))([A-Za-z0-9_]+)([/?#&].*)?");

    /**
     * The prop FRED_<series id> for a FRED or ALFRED permalink of a series, known from then on by
     * that name; null when the link names no series.
     */
    public static Prop getFromPermalink(String url) {
        Matcher m = PERMALINK.matcher(url.trim());
        if (!m.matches())
            return null;
        // Upper-cased so one series in any case maps to one prop, e.g. gdp and GDP both give
        // FRED_GDP.
        String series = m.group(4).toUpperCase();
        // computeIfAbsent keeps the first prop made for a name: a later link to the same series
        // reuses it, with the first link as its description.
        return NameInfo.getEntity().allProps.getMap().computeIfAbsent("FRED_" + series, name -> new FredProp(name, series, url));
    }

    private FredProp(String name, String series, String url) {
        super(name, OpType.numOp);
        setLabel("FRED " + series);
        setDescription(url.trim());
    }
}
