package com.jidesoft.chart.model;

/** Stands in for the commercial JIDE interface of that name: the points a chart draws for one series. */
public interface ChartModel {
    String getName();

    int getPointCount();

    Chartable getPoint(int index);
}
