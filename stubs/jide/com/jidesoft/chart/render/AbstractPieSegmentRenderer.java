package com.jidesoft.chart.render;

import com.jidesoft.chart.Chart;
import com.jidesoft.chart.model.ChartModel;
import com.jidesoft.chart.model.ChartPoint;
import com.jidesoft.chart.model.Chartable;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Arc2D;

/**
 * Stands in for the commercial JIDE class of that name: paints the segments of a pie chart and their
 * labels. A point's label is the point labeler's text, or else a ChartPoint's name.
 */
public abstract class AbstractPieSegmentRenderer {
    private SimplePieLabelRenderer pieLabelRenderer = new SimplePieLabelRenderer();
    private PointLabeler pointLabeler;
    private boolean alwaysShowOutlines = true;

    public SimplePieLabelRenderer getPieLabelRenderer() {
        return pieLabelRenderer;
    }

    public void setPieLabelRenderer(SimplePieLabelRenderer pieLabelRenderer) {
        this.pieLabelRenderer = pieLabelRenderer;
    }

    public void setPointLabeler(PointLabeler pointLabeler) {
        this.pointLabeler = pointLabeler;
    }

    /** when false, only a selected segment gets an outline */
    public boolean isAlwaysShowOutlines() {
        return alwaysShowOutlines;
    }

    public void setAlwaysShowOutlines(boolean alwaysShowOutlines) {
        this.alwaysShowOutlines = alwaysShowOutlines;
    }

    /** paints one segment; outline is null when the segment gets none */
    public abstract void renderSegment(Graphics2D g, Arc2D segment, Color fill, Color outline);

    /** labels the segment half way out along its middle angle */
    public void renderLabel(Graphics2D g, Chart chart, ChartModel model, Chartable point, Arc2D segment) {
        String text = pointLabeler != null ? pointLabeler.getDisplayText(point)
                : point instanceof ChartPoint ? ((ChartPoint) point).getName() : null;
        if (text == null || pieLabelRenderer == null)
            return;
        double angle = Math.toRadians(segment.getAngleStart() + segment.getAngleExtent() / 2);
        double r = segment.getWidth() / 4;
        pieLabelRenderer.renderLabel(g, chart, model, point, text,
                segment.getCenterX() + r * Math.cos(angle), segment.getCenterY() - r * Math.sin(angle));
    }
}
