package com.jidesoft.chart.model;

import com.jidesoft.range.Positionable;

/** Stands in for the commercial JIDE class of that name: a named point with settable x and y. */
public class ChartPoint implements Chartable {
    private String name;
    private Positionable x;
    private Positionable y;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public Positionable getX() {
        return x;
    }

    public void setX(Positionable x) {
        this.x = x;
    }

    @Override
    public Positionable getY() {
        return y;
    }

    public void setY(Positionable y) {
        this.y = y;
    }
}
