package eye.page.stock;

import eye.vodel.term.PageSummaryVodel;

/** summary of a page that filters stocks */
public class FilterSummaryVodel extends PageSummaryVodel {

    /**
     * labelText is passed on unchanged, e.g. the html prompt of PickFilterSummaryVodel.
     */
    public FilterSummaryVodel(String labelText) {
        super(labelText);
    }
}
