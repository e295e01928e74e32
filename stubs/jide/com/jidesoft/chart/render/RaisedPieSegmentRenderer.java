package com.jidesoft.chart.render;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.geom.Arc2D;

/** Stands in for the commercial JIDE class of that name: segments shaded light to dark so they look raised. */
public class RaisedPieSegmentRenderer extends AbstractPieSegmentRenderer {
    @Override
    public void renderSegment(Graphics2D g, Arc2D segment, Color fill, Color outline) {
        double x = segment.getX(), y = segment.getY();
        g.setPaint(new GradientPaint((float) x, (float) y, fill.brighter(),
                (float) (x + segment.getWidth()), (float) (y + segment.getHeight()), fill.darker()));
        g.fill(segment);
        if (outline != null) {
            g.setStroke(new BasicStroke(2));
            g.setColor(outline);
            g.draw(segment);
        }
    }
}
