package com.jidesoft.chart.axis;

import com.jidesoft.range.CategoryRange;

/** Stands in for the commercial JIDE class of that name: an axis over categories. */
public class CategoryAxis<T> extends Axis {
    public CategoryAxis(CategoryRange<T> range) {
        super(range);
    }
}
