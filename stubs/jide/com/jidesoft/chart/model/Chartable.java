package com.jidesoft.chart.model;

import com.jidesoft.range.Positionable;

/** Stands in for the commercial JIDE interface of that name: a point of a chart model. */
public interface Chartable {
    Positionable getX();

    Positionable getY();
}
