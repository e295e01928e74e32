package eye.vodel.term;

import eye.prop.Prop;
import eye.prop.PropLookupService;

import java.util.ArrayList;
import java.util.List;

/**
 * Suggestions for text typed into a term, at most max of them: props and user operators whose
 * name or label starts with the text, then classification codes through addClassify.
 */
public abstract class TermSuggestor extends ArrayList<Object> {

    protected final int max;

    public TermSuggestor(String text, TermVodel term, int max) {
        this.max = max;
        // Matching uses the trimmed, lowercased text. addClassify gets the raw text.
        String t = text.trim().toLowerCase();
        // Props come first and operators next, so with a small max they can crowd out operators.
        for (Prop p : PropLookupService.get().getThisEntity().allProps.getMap().values())
            if (!p.isRetired() && term.accepts(p.opType))
                offer(p, t);
        for (Operator op : OpService.get().getUserList())
            if (!op.isHidden())
                offer(op, t);
        addClassify(text);
    }

    /** Adds the classification codes text may name. */
    protected void addClassify(String text) {
        List<Object> codes = new ArrayList<>();
        ClassifyService.get().addSuggestions(codes, text);
        for (Object c : codes)
            if (size() < max)
                add(c);
    }

    private void offer(Prop p, String text) {
        // Matches when either the name or the label starts with the text.
        if (size() < max && (p.getName().toLowerCase().startsWith(text)
                || p.getLabel().toLowerCase().startsWith(text)))
            add(p);
    }
}
