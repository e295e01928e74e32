package com.jidesoft.chart.model;

/** Stands in for the commercial JIDE class of that name: a named key that a Chart maps to a ChartStyle. */
public class Highlight {
    private final String name;

    public Highlight(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
