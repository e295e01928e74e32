package com.jidesoft.chart.render;

import com.jidesoft.chart.model.Chartable;

/** Stands in for the commercial JIDE interface of that name: the label text of a chart point. */
public interface PointLabeler {
    String getDisplayText(Chartable point);
}
