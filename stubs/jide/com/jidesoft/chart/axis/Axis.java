package com.jidesoft.chart.axis;

import com.jidesoft.range.NumericRange;
import com.jidesoft.range.Range;

/** Stands in for the commercial JIDE class of that name: the range, label and ticks of one chart axis. */
public class Axis {
    private final Range<?> range;
    private final DefaultNumericTickCalculator tickCalculator = new DefaultNumericTickCalculator();
    private String label;

    public Axis(Range<?> range) {
        this.range = range;
    }

    public Axis(double min, double max) {
        this(new NumericRange(min, max));
    }

    public Range<?> getRange() {
        return range;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public DefaultNumericTickCalculator getTickCalculator() {
        return tickCalculator;
    }
}
