package eye.prop;

import eye.util.StringUtil;
import eye.vodel.page.Env;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Looks props up by name, label or phrase among the props of the entity. The props themselves are
 * loaded by the client's subclass.
 */
public class PropLookupService extends EditorPropService {

    /**
     * Group 1 is the database, group 2 the dataset; anything after a dash, slash, ? or # is
     * ignored.
     */
    private static final Pattern QUANDL = Pattern.compile(
            "https://www\\.quandl\\.com/data/([A-Za-z0-9_]+)/([A-Za-z0-9_]+)([-/?#].*)?");

    public static PropLookupService get() {
        return Env.get().requireService(PropLookupService.class);
    }

    /** Whether text reads like a prop name or a phrase of words. */
    public static boolean isProbablyProp(String text) {
        // Spaces are allowed so phrases pass too; the text must start with a letter.
        return text.matches("[A-Za-z][A-Za-z0-9_ .-]*");
    }

    @Override
    public Prop getByPhrase(String phrase) {
        // A phrase matches a label as typed, or a name with underscores for spaces, both ignoring
        // case, e.g. "close price" matches close_price.
        String name = phrase.trim().replace(' ', '_');
        for (Prop p : getThisEntity().allProps.getMap().values())
            if (phrase.trim().equalsIgnoreCase(p.getLabel()) || name.equalsIgnoreCase(p.getName()))
                return p;
        return null;
    }

    public Prop getProp(String name) {
        return getThisEntity().allProps.getMap().get(name);
    }

    /**
     * The prop QUANDL_<database>_<dataset> for a Quandl permalink of a data set
     * (https://www.quandl.com/data/<database>/<dataset>[-title]), known from then on by that name;
     * null when the link names no data set.
     */
    public Prop getQuandlFromPermalink(String url) {
        Matcher m = QUANDL.matcher(url.trim());
        if (!m.matches())
            return null;
        // Upper-cased so differently cased links share one prop, e.g. wiki/aapl gives
        // QUANDL_WIKI_AAPL.
        String code = m.group(1).toUpperCase() + "_" + m.group(2).toUpperCase();
        return getThisEntity().allProps.getMap().computeIfAbsent("QUANDL_" + code, name -> {
            Prop p = new Prop(name, OpType.numOp);
            // The label shows the code with slashes, e.g. Quandl WIKI/AAPL.
            p.setLabel("Quandl " + code.replace('_', '/'));
            p.setDescription(url.trim());
            return p;
        });
    }

    public NameInfo getThisEntity() {
        return NameInfo.getEntity();
    }

    /** guessProp, then the words of a camel case or underscored name as a phrase. */
    public Prop guessByAnyPhrase(String text) {
        Prop p = guessProp(text);
        return p != null ? p : getByPhrase(StringUtil.addSepToJavaNormalFormName(text, " "));
    }

    /** The prop named text, ignoring case, else the one text is the phrase of. */
    public Prop guessProp(String text) {
        // The map is keyed by the case-sensitive name, so the exact lookup comes first and the
        // scan runs only on a miss.
        Prop p = getProp(text);
        if (p != null)
            return p;
        for (Prop q : getThisEntity().allProps.getMap().values())
            if (text.equalsIgnoreCase(q.getName()))
                return q;
        return getByPhrase(text);
    }

    @Override
    protected void init() {
    }
}
