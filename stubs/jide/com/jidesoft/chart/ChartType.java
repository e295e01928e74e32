package com.jidesoft.chart;

/** Stands in for the commercial JIDE enum of that name: how a Chart draws its points. */
public enum ChartType {
    /** points (and their lines or bars) on an x and a y axis */
    XY,
    /** each point is a segment sized by its y value */
    PIE
}
