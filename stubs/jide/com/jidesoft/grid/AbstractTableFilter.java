package com.jidesoft.grid;

/** Stands in for the commercial JIDE class of that name: a filter on the values of one column. */
public abstract class AbstractTableFilter {
    /** true when a row holding this value is to be hidden */
    public abstract boolean isValueFiltered(Object value);
}
