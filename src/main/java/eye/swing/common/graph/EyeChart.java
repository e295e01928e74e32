package eye.swing.common.graph;

import com.jidesoft.chart.Chart;
import com.jidesoft.chart.axis.Axis;
import com.jidesoft.chart.model.ChartPoint;
import com.jidesoft.chart.model.Chartable;
import com.jidesoft.chart.model.RealPosition;

import eye.client.yaml.TimeTableModel;
import eye.swing.ColorService;
import eye.swing.menu.EyeMenuItem;
import eye.swing.menu.EyePopupMenu;
import eye.transfer.EyeTableModel;
import eye.util.DateUtil;
import eye.util.swing.EyeBalloonTip;
import eye.util.swing.ScreenshotUtil;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.SwingUtilities;

/**
 * Chart over a gradient (none if gradient is null). Moving onto a point calls createPopupContent,
 * which fills tip, and the tip is shown there; a right click calls doRightContext.
 */
public abstract class EyeChart extends Chart {
	/**
	 * The gradient runs from white to the control colour over the top 600 pixels; below that it
	 * stays in the end colour.
	 */
	public Paint gradient = new GradientPaint(0, 0, Color.white, 0, 600, ColorService.controlBody);
	public EyeBalloonTip tip;
	protected EyeTableModel source;
	protected float alpha = 1;
	private Chartable current;

	public EyeChart() {
		// Not opaque: with a null gradient, whatever is behind the chart shows through.
		setOpaque(false);
		MouseAdapter mouse = new MouseAdapter() {
			@Override
			public void mouseMoved(MouseEvent e) {
				Chartable p = pointAt(e.getPoint());
				// Points are compared by identity, so moving within the same point does not reshow
				// the tip.
				if (p != current)
					pointChanged(p, e);
			}

			@Override
			public void mouseExited(MouseEvent e) {
				// Cleared, so coming back onto the same point counts as a change.
				current = null;
				if (tip != null)
					tip.hide();
			}

			@Override
			public void mousePressed(MouseEvent e) {
				if (SwingUtilities.isRightMouseButton(e))
					doRightContext(e);
			}
		};
		// Both registrations are needed: moves come through the motion listener, exits and presses
		// through the mouse listener.
		addMouseListener(mouse);
		addMouseMotionListener(mouse);
	}

	/**
	 * A chart point at real positions x and y.
	 */
	static ChartPoint point(double x, double y) {
		ChartPoint p = new ChartPoint();
		p.setX(new RealPosition(x));
		p.setY(new RealPosition(y));
		return p;
	}

	/**
	 * an x axis of the times from one date to the other, whose ticks read as months, or as days
	 * under two years, where ticks come less than a month apart
	 */
	static Axis timeAxis(Date begin, Date end) {
		// The axis runs in epoch milliseconds, so times are plotted as Date.getTime values.
		Axis x = new Axis(begin.getTime(), end.getTime());
		// Under two years, ticks show the month and day; from two years on, the month and a
		// two-digit year.
		String pattern = DateUtil.addYears(begin, 2).after(end) ? "MMM d" : "MMM yy";
		x.getTickCalculator().setNumberFormat(new NumberFormat() {
			@Override
			public StringBuffer format(double millis, StringBuffer to, FieldPosition pos) {
				// A new SimpleDateFormat for each tick, in the default time zone; the pattern is
				// fixed when the axis is made.
				return to.append(new SimpleDateFormat(pattern).format(new Date((long) millis)));
			}

			@Override
			public StringBuffer format(long millis, StringBuffer to, FieldPosition pos) {
				return format((double) millis, to, pos);
			}

			@Override
			public Number parse(String source, ParsePosition pos) {
				return null;
			}
		});
		return x;
	}

	public void configureChart(Axis x, Axis y) {
		setXAxis(x);
		setYAxis(y);
	}

	/** axes and the table the chart shows; alpha is the opacity of its points */
	public void configureChart(Axis x, Axis y, EyeTableModel model, float alpha) {
		configureChart(x, y);
		this.source = model;
		this.alpha = alpha;
	}

	/** the point under the mouse, or null */
	public Chartable getCurrentChartPoint() {
		return current;
	}

	/** shows the time table's rows from one date to the other on the x axis */
	public void setRange(Date from, Date to, boolean notify) {
		((TimeTableModel) source).setRange(from, to, notify);
		// source must be a TimeTableModel; the axis is rebuilt so its tick format follows the new
		// span.
		setXAxis(timeAxis(from, to));
	}

	/** hook filling tip for the current point */
	protected void createPopupContent() {
	}

	/** the mouse moved onto point p (null: off all points) */
	protected void pointChanged(Chartable p, MouseEvent e) {
		// Set before createPopupContent, so the hook can read the point through
		// getCurrentChartPoint.
		current = p;
		// The old tip is hidden even when moving straight from one point to another.
		if (tip != null)
			tip.hide();
		if (p != null) {
			// tip is checked after the hook, since the hook may be what fills it.
			createPopupContent();
			if (tip != null)
				tip.show(this, e.getX() + 10, e.getY() + 10);
		}
	}

	/** offers to copy the chart to the clipboard */
	protected void doRightContext(MouseEvent e) {
		EyePopupMenu menu = new EyePopupMenu();
		new EyeMenuItem("Copy chart to clipboard", menu) {
			@Override
			public void actionPerformed(ActionEvent ae) {
				ScreenshotUtil.writeToClipboard(ScreenshotUtil.capture(EyeChart.this));
			}
		};
		menu.show(this, e.getX(), e.getY());
	}

	@Override
	protected void paintComponent(Graphics g) {
		// The gradient is painted first, under the chart's own painting.
		if (gradient != null) {
			Graphics2D g2 = (Graphics2D) g;
			g2.setPaint(gradient);
			g2.fillRect(0, 0, getWidth(), getHeight());
		}
		super.paintComponent(g);
	}
}
