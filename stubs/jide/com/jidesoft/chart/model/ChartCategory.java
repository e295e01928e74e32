package com.jidesoft.chart.model;

import com.jidesoft.range.Category;

/** Stands in for the commercial JIDE class of that name: a category that may carry a Highlight. */
public class ChartCategory<T> extends Category<T> {
    private Highlight highlight;

    public ChartCategory(T value) {
        super(value);
    }

    public Highlight getHighlight() {
        return highlight;
    }

    public void setHighlight(Highlight highlight) {
        this.highlight = highlight;
    }
}
