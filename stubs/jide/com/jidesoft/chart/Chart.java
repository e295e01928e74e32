package com.jidesoft.chart;

import com.jidesoft.chart.annotation.AutoPositionedLabel;
import com.jidesoft.chart.axis.Axis;
import com.jidesoft.chart.axis.DefaultNumericTickCalculator;
import com.jidesoft.chart.model.ChartCategory;
import com.jidesoft.chart.model.ChartModel;
import com.jidesoft.chart.model.Chartable;
import com.jidesoft.chart.model.Highlight;
import com.jidesoft.chart.render.AbstractPieSegmentRenderer;
import com.jidesoft.chart.render.RaisedPieSegmentRenderer;
import com.jidesoft.chart.style.ChartStyle;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Stands in for the commercial JIDE class of that name: paints its models with Java2D, either as a
 * pie (one segment per point, sized by y) or on x and y axes (points, or lines and bars as the
 * model's ChartStyle says). A point whose x is a ChartCategory with a Highlight takes the style set
 * for that highlight. The point under the mouse is the selection.
 */
public class Chart extends JPanel {
    private static final int LEFT = 60, RIGHT = 15, TOP = 10, BOTTOM = 45;
    private final AutoPositionedLabel title = new AutoPositionedLabel();
    private final JLabel stamp = new JLabel();
    private final Map<ChartModel, ChartStyle> models = new LinkedHashMap<>();
    private final Map<Highlight, ChartStyle> highlightStyles = new HashMap<>();
    /** each painted point and where it was painted, in painting order */
    private final Map<Chartable, Shape> shapes = new LinkedHashMap<>();
    private ChartType chartType = ChartType.XY;
    private AbstractPieSegmentRenderer pieSegmentRenderer = new RaisedPieSegmentRenderer();
    private Axis xAxis, yAxis;
    private boolean selectionShowsOutline = true;
    private int lazyRenderingThreshold = 1000;
    private Chartable selected;

    public Chart() {
        super(new BorderLayout());
        add(title, BorderLayout.NORTH);
        MouseAdapter selector = new MouseAdapter() {
            @Override
            public void mouseMoved(MouseEvent e) {
                select(pointAt(e.getPoint()));
            }

            @Override
            public void mouseExited(MouseEvent e) {
                select(null);
            }
        };
        addMouseListener(selector);
        addMouseMotionListener(selector);
    }

    public void setChartType(ChartType chartType) {
        this.chartType = chartType;
        repaint();
    }

    /** the chart shows this model only */
    public void setModel(ChartModel model, ChartStyle style) {
        models.clear();
        addModel(model, style);
    }

    public void addModel(ChartModel model, ChartStyle style) {
        models.put(model, style);
        repaint();
    }

    public void setHighlightStyle(Highlight highlight, ChartStyle style) {
        highlightStyles.put(highlight, style);
        repaint();
    }

    public AbstractPieSegmentRenderer getPieSegmentRenderer() {
        return pieSegmentRenderer;
    }

    public void setPieSegmentRenderer(AbstractPieSegmentRenderer pieSegmentRenderer) {
        this.pieSegmentRenderer = pieSegmentRenderer;
        repaint();
    }

    public AutoPositionedLabel getTitle() {
        return title;
    }

    public void setTitle(String text) {
        title.setText(text);
    }

    public Axis getXAxis() {
        return xAxis;
    }

    public void setXAxis(Axis xAxis) {
        this.xAxis = xAxis;
        repaint();
    }

    public void setYAxis(Axis yAxis) {
        this.yAxis = yAxis;
        repaint();
    }

    /** whether the selected point is outlined */
    public void setSelectionShowsOutline(boolean selectionShowsOutline) {
        this.selectionShowsOutline = selectionShowsOutline;
        repaint();
    }

    /** a model of more points than this is drawn thinned out to about this many points (on axes only) */
    public void setLazyRenderingThreshold(int lazyRenderingThreshold) {
        this.lazyRenderingThreshold = lazyRenderingThreshold;
        repaint();
    }

    /** the top-most point painted at p, or null */
    public Chartable pointAt(Point p) {
        List<Map.Entry<Chartable, Shape>> painted = new ArrayList<>(shapes.entrySet());
        for (int i = painted.size() - 1; i >= 0; i--)
            if (painted.get(i).getValue().contains(p))
                return painted.get(i).getKey();
        return null;
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        super.paintComponent(graphics);
        Graphics2D g = (Graphics2D) graphics.create();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        shapes.clear();
        Insets in = getInsets();
        int top = in.top + title.getHeight();
        Rectangle area = new Rectangle(in.left, top, getWidth() - in.left - in.right, getHeight() - top - in.bottom);
        if (chartType == ChartType.PIE)
            paintPie(g, area);
        else
            paintXY(g, area);
        g.dispose();
    }

    private void select(Chartable point) {
        if (point != selected) {
            selected = point;
            repaint();
        }
    }

    private ChartStyle styleOf(Chartable point, ChartStyle modelStyle) {
        if (point.getX() instanceof ChartCategory) {
            ChartStyle style = highlightStyles.get(((ChartCategory<?>) point.getX()).getHighlight());
            if (style != null)
                return style;
        }
        return modelStyle;
    }

    private Color color(Color c) {
        return c != null ? c : getForeground();
    }

    private void paintPie(Graphics2D g, Rectangle area) {
        int d = Math.min(area.width, area.height) - 2 * TOP;
        double total = 0;
        for (ChartModel m : models.keySet())
            for (int i = 0; i < m.getPointCount(); i++)
                total += m.getPoint(i).getY().position();
        if (d <= 0 || total <= 0)
            return;
        double start = 90;
        for (Map.Entry<ChartModel, ChartStyle> e : models.entrySet()) {
            ChartModel m = e.getKey();
            for (int i = 0; i < m.getPointCount(); i++) {
                Chartable p = m.getPoint(i);
                double extent = 360 * p.getY().position() / total;
                Arc2D arc = new Arc2D.Double(area.x + (area.width - d) / 2.0, area.y + (area.height - d) / 2.0, d, d,
                        start, -extent, Arc2D.PIE);
                start -= extent;
                boolean outlined = pieSegmentRenderer.isAlwaysShowOutlines() || selectionShowsOutline && p == selected;
                pieSegmentRenderer.renderSegment(g, arc, color(styleOf(p, e.getValue()).getColor()),
                        outlined ? color(e.getValue().getLineColor()) : null);
                shapes.put(p, arc);
            }
        }
        for (ChartModel m : models.keySet())
            for (int i = 0; i < m.getPointCount(); i++)
                pieSegmentRenderer.renderLabel(g, this, m, m.getPoint(i), (Arc2D) shapes.get(m.getPoint(i)));
    }

    private void paintXY(Graphics2D g, Rectangle area) {
        Rectangle plot = new Rectangle(area.x + LEFT, area.y + TOP, area.width - LEFT - RIGHT, area.height - TOP - BOTTOM);
        if (plot.width <= 0 || plot.height <= 0)
            return;
        double[] xr = range(xAxis, true), yr = range(yAxis, false);
        int bottom = plot.y + plot.height;
        g.setColor(getForeground());
        g.drawLine(plot.x, bottom, plot.x + plot.width, bottom);
        g.drawLine(plot.x, plot.y, plot.x, bottom);
        DefaultNumericTickCalculator xTicks = xAxis != null ? xAxis.getTickCalculator() : new DefaultNumericTickCalculator();
        for (double t : xTicks.calculateTicks(xr[0], xr[1], plot.width / 50)) {
            int x = (int) scale(t, xr, plot.x, plot.width);
            g.drawLine(x, bottom, x, bottom + 4);
            paintText(g, xTicks.format(t), x, bottom + 5, 0.5, 0, false);
        }
        DefaultNumericTickCalculator yTicks = yAxis != null ? yAxis.getTickCalculator() : new DefaultNumericTickCalculator();
        for (double t : yTicks.calculateTicks(yr[0], yr[1], plot.height / 40)) {
            int y = (int) scale(t, yr, bottom, -plot.height);
            g.drawLine(plot.x - 4, y, plot.x, y);
            paintText(g, yTicks.format(t), plot.x - 5, y, 1, 0.5, false);
        }
        if (xAxis != null && xAxis.getLabel() != null)
            paintText(g, xAxis.getLabel(), plot.getCenterX(), bottom + 25, 0.5, 0, false);
        if (yAxis != null && yAxis.getLabel() != null)
            paintText(g, yAxis.getLabel(), area.x + 2, plot.getCenterY(), 0.5, 0, true);

        Shape clip = g.getClip();
        g.clip(plot);
        double zero = scale(Math.max(yr[0], Math.min(0, yr[1])), yr, bottom, -plot.height);
        for (Map.Entry<ChartModel, ChartStyle> e : models.entrySet()) {
            ChartModel m = e.getKey();
            ChartStyle style = e.getValue();
            int n = m.getPointCount();
            int step = n > lazyRenderingThreshold ? (int) Math.ceil((double) n / lazyRenderingThreshold) : 1;
            double barWidth = Math.max(1, 0.8 * plot.width * step / Math.max(1, n));
            Path2D line = new Path2D.Double();
            for (int i = 0; i < n; i += step) {
                Chartable p = m.getPoint(i);
                double x = scale(p.getX().position(), xr, plot.x, plot.width);
                double y = scale(p.getY().position(), yr, bottom, -plot.height);
                if (Double.isNaN(x) || Double.isNaN(y))
                    continue;
                Color c = color(styleOf(p, style).getColor());
                if (style.isBarsVisible()) {
                    g.setColor(c);
                    g.fill(new Rectangle2D.Double(x - barWidth / 2, Math.min(y, zero), barWidth, Math.abs(zero - y)));
                }
                if (style.isLinesVisible()) {
                    if (line.getCurrentPoint() == null)
                        line.moveTo(x, y);
                    else
                        line.lineTo(x, y);
                }
                Ellipse2D dot = new Ellipse2D.Double(x - 3, y - 3, 6, 6);
                if (!style.isBarsVisible() && !style.isLinesVisible()) {
                    g.setColor(c);
                    g.fill(dot);
                }
                if (selectionShowsOutline && p == selected) {
                    g.setColor(getForeground());
                    g.draw(new Ellipse2D.Double(x - 5, y - 5, 10, 10));
                }
                shapes.put(p, new Ellipse2D.Double(x - 5, y - 5, 10, 10));
            }
            if (style.isLinesVisible()) {
                g.setColor(color(style.getLineColor()));
                g.setStroke(new BasicStroke(1.5f));
                g.draw(line);
                g.setStroke(new BasicStroke());
            }
        }
        g.setClip(clip);
    }

    /** the axis's range, or else the range of the models' x (or y) values */
    private double[] range(Axis axis, boolean x) {
        if (axis != null)
            return new double[] {axis.getRange().minimum(), axis.getRange().maximum()};
        double min = Double.POSITIVE_INFINITY, max = Double.NEGATIVE_INFINITY;
        for (ChartModel m : models.keySet())
            for (int i = 0; i < m.getPointCount(); i++) {
                double v = (x ? m.getPoint(i).getX() : m.getPoint(i).getY()).position();
                if (!Double.isNaN(v)) {
                    min = Math.min(min, v);
                    max = Math.max(max, v);
                }
            }
        return min < max ? new double[] {min, max} : min == max ? new double[] {min - 1, max + 1} : new double[] {0, 1};
    }

    private static double scale(double v, double[] range, double origin, double length) {
        return origin + (v - range[0]) / (range[1] - range[0]) * length;
    }

    /** paints text (HTML when it starts with an html tag) anchored at x, y by the fractions ax, ay of its size */
    private void paintText(Graphics2D g, String text, double x, double y, double ax, double ay, boolean vertical) {
        stamp.setText(text);
        stamp.setFont(getFont());
        stamp.setForeground(getForeground());
        Dimension d = stamp.getPreferredSize();
        Graphics2D t = (Graphics2D) g.create();
        t.translate(x, y);
        if (vertical)
            t.rotate(-Math.PI / 2);
        SwingUtilities.paintComponent(t, stamp, this, (int) (-ax * d.width), (int) (-ay * d.height), d.width, d.height);
        t.dispose();
    }
}
