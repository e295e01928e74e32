package com.jidesoft.chart.model;

import java.util.ArrayList;
import java.util.List;

/** Stands in for the commercial JIDE class of that name: a chart model holding a list of points. */
public class DefaultChartModel implements ChartModel {
    private final String name;
    private final List<Chartable> points = new ArrayList<>();

    public DefaultChartModel() {
        this(null);
    }

    public DefaultChartModel(String name) {
        this.name = name;
    }

    public void addPoint(Chartable point) {
        points.add(point);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getPointCount() {
        return points.size();
    }

    @Override
    public Chartable getPoint(int index) {
        return points.get(index);
    }
}
