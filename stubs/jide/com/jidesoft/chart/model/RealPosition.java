package com.jidesoft.chart.model;

import com.jidesoft.range.Positionable;

/** Stands in for the commercial JIDE class of that name: a position given by a number. */
public class RealPosition implements Positionable {
    private final double position;

    public RealPosition(double position) {
        this.position = position;
    }

    @Override
    public double position() {
        return position;
    }

    @Override
    public int compareTo(Positionable o) {
        return Double.compare(position, o.position());
    }
}
