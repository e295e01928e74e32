package com.jidesoft.chart.style;

import java.awt.Color;

/**
 * Stands in for the commercial JIDE class of that name: the colours of a chart model's points, lines
 * and bars (pie segments). Points are drawn, lines and bars only when set visible; a null colour
 * means the chart's foreground and a null line colour the point colour.
 */
public class ChartStyle {
    private Color color;
    private Color lineColor;
    private boolean linesVisible;
    private boolean barsVisible;

    public ChartStyle() {
    }

    public ChartStyle(Color color) {
        this.color = color;
    }

    public Color getColor() {
        return color;
    }

    public Color getLineColor() {
        return lineColor != null ? lineColor : color;
    }

    public void setLineColor(Color lineColor) {
        this.lineColor = lineColor;
    }

    public boolean isLinesVisible() {
        return linesVisible;
    }

    public void setLinesVisible(boolean linesVisible) {
        this.linesVisible = linesVisible;
    }

    public boolean isBarsVisible() {
        return barsVisible;
    }

    public void setBarsVisible(boolean barsVisible) {
        this.barsVisible = barsVisible;
    }
}
