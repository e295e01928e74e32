package com.jidesoft.chart.axis;

import java.text.NumberFormat;

/** Stands in for the commercial JIDE class of that name: places an axis's ticks on round numbers and formats them. */
public class DefaultNumericTickCalculator {
    private NumberFormat numberFormat = NumberFormat.getInstance();

    public void setNumberFormat(NumberFormat numberFormat) {
        this.numberFormat = numberFormat;
    }

    public String format(double value) {
        return numberFormat.format(value);
    }

    /** ticks at multiples of 1, 2 or 5 times a power of ten, at most about count of them, within [min, max] */
    public double[] calculateTicks(double min, double max, int count) {
        double raw = (max - min) / Math.max(1, count);
        if (!(raw > 0) || Double.isInfinite(raw))
            return new double[0];
        double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
        double step = magnitude * (raw <= magnitude ? 1 : raw <= 2 * magnitude ? 2 : raw <= 5 * magnitude ? 5 : 10);
        double first = Math.ceil(min / step) * step;
        int n = (int) Math.floor((max - first) / step + 1e-9) + 1;
        double[] ticks = new double[Math.max(0, n)];
        for (int i = 0; i < ticks.length; i++)
            ticks[i] = first + i * step;
        return ticks;
    }
}
