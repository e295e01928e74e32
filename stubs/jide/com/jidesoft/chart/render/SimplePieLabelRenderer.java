package com.jidesoft.chart.render;

import com.jidesoft.chart.Chart;
import com.jidesoft.chart.model.ChartModel;
import com.jidesoft.chart.model.Chartable;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.RoundRectangle2D;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * Stands in for the commercial JIDE class of that name: draws a pie segment's label centred on a
 * point, on a rounded box filled with createBackground and edged with createOutlineColor (null: none).
 * Text holding markup is drawn as HTML.
 */
public class SimplePieLabelRenderer {
    private final JLabel stamp = new JLabel();
    private Color labelColor = Color.black;
    private Font labelFont;
    private BasicStroke outlineStroke = new BasicStroke(1);

    public void setLabelColor(Color labelColor) {
        this.labelColor = labelColor;
    }

    /** null: the chart's font */
    public void setLabelFont(Font labelFont) {
        this.labelFont = labelFont;
    }

    public void setOutlineStroke(BasicStroke outlineStroke) {
        this.outlineStroke = outlineStroke;
    }

    protected Color createBackground(Chart chart, ChartModel model, Chartable point) {
        return null;
    }

    protected Color createLabelColor(Chart chart, ChartModel model, Chartable point) {
        return labelColor;
    }

    protected Color createOutlineColor(Chart chart, ChartModel model, Chartable point) {
        return null;
    }

    public void renderLabel(Graphics2D g, Chart chart, ChartModel model, Chartable point, String text, double x, double y) {
        boolean html = text.contains("<") && !text.regionMatches(true, 0, "<html>", 0, 6);
        stamp.setText(html ? "<html>" + text : text);
        stamp.setFont(labelFont != null ? labelFont : chart.getFont());
        stamp.setForeground(createLabelColor(chart, model, point));
        Dimension d = stamp.getPreferredSize();
        int left = (int) (x - d.width / 2.0), top = (int) (y - d.height / 2.0);
        float pad = outlineStroke.getLineWidth() + 2;
        RoundRectangle2D box = new RoundRectangle2D.Double(left - pad, top - pad, d.width + 2 * pad, d.height + 2 * pad, 8, 8);
        Color background = createBackground(chart, model, point);
        if (background != null) {
            g.setColor(background);
            g.fill(box);
        }
        Color outline = createOutlineColor(chart, model, point);
        if (outline != null) {
            g.setColor(outline);
            g.setStroke(outlineStroke);
            g.draw(box);
        }
        SwingUtilities.paintComponent(g, stamp, chart, left, top, d.width, d.height);
    }
}
