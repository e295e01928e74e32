package com.jidesoft.chart.util;

/** Stands in for the commercial JIDE class of that name: two values. */
public class Pair<T0, T1> {
    private final T0 first;
    private final T1 second;

    public Pair(T0 first, T1 second) {
        this.first = first;
        this.second = second;
    }

    public T0 getFirst() {
        return first;
    }

    public T1 getSecond() {
        return second;
    }
}
