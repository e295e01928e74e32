/*
 * Builds a line chart from a time table whose first column holds dates, and rebuilds it whenever
 * the table changes. A date range control can narrow the span that is shown. display creates the
 * chart, fills it once and then listens to the table model, so fill redraws every series on each
 * table event. Changes to either end of the range drive chart.setRange.
 */
package eye.swing.common.graph;

import com.jidesoft.chart.axis.Axis;
import com.jidesoft.chart.model.DefaultChartModel;
import com.jidesoft.chart.style.ChartStyle;

import eye.client.yaml.TimeTableModel;
import eye.swing.AbstractView;
import eye.swing.ColorService;
import eye.swing.S;
import eye.util.DateUtil;
import eye.util.UserException;
import eye.vodel.common.DateRangeVodel;
import eye.vodel.common.graph.TimeChartVodel;
import eye.vodel.event.ValueChangeEvent;

import java.awt.BorderLayout;

import javax.swing.JComponent;

/**
 * Line chart of the series of a time table (one line per column after the date column), with the
 * date range below it unless SUPRESS_LOWER_PANEL; the breakdown slave shows the monthly changes.
 */
public class TimeChartView extends AbstractView<TimeChartVodel> {
	/**
	 * This is static, so setting it affects every instance whose display runs afterwards, and only
	 * display checks it.
	 */
	public static boolean SUPRESS_LOWER_PANEL;
	public TimeBreakdownSlave breakdownSlave;
	public EyeChart chart;

	public JComponent configureForScreenshot() {
		return chart;
	}

	@Override
	public void display() {
		removeAll();
		setLayout(new BorderLayout());
		final TimeTableModel model = vodel.getSource();
		chart = new EyeChart() {
		};
		// fill draws into this chart, so the chart is configured before the first fill and before
		// the listener that refills it is registered.
		chart.configureChart(null, null, model, 1);
		fill();
		model.addTableModelListener(e -> fill());
		add(chart, BorderLayout.CENTER);
		final DateRangeVodel range = vodel.range;
		// The chart is narrowed only when both ends are set; a change that leaves either end null
		// leaves the previous range shown.
		ValueChangeEvent.ValueChangeHandler onRange = e -> {
			if (range.getBeginDate() != null && range.getEndDate() != null)
				chart.setRange(range.getBeginDate(), range.getEndDate(), true);
		};
		range.low.addValueChangeHandler(onRange);
		range.high.addValueChangeHandler(onRange);
		if (!SUPRESS_LOWER_PANEL)
			add(ensureWidget(range), BorderLayout.SOUTH);
		// The slave is created at most once per view, and only when S.docker exists, so a second
		// display keeps the first slave.
		if (breakdownSlave == null && S.docker != null)
			breakdownSlave = new TimeBreakdownSlave(this);
	}

	/** throws a UserException if there is no data to chart */
	public void verifyChartAvailable() {
		if (vodel.getSource().getRowCount() == 0)
			throw new UserException("There is no data for this chart", true);
	}

	/** one line per series, on axes spanning the rows shown */
	private void fill() {
		TimeTableModel model = vodel.getSource();
		int rows = model.getRowCount();
		if (rows == 0)
			return;
		// min starts at the largest double and max at its negative, so min <= max holds only after
		// at least one finite value; if every value is NaN or infinite, the y axis is left
		// unchanged.
		double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
		boolean first = true;
		for (int col = 1; col < model.getColumnCount(); col++) {
			String name = model.getColumnName(col);
			DefaultChartModel line = new DefaultChartModel(name);
			for (int row = 0; row < rows; row++) {
				double y = model.getDoubleAt(row, col);
				// NaN and infinite cells are skipped, so a series can have fewer points than the
				// table has rows.
				if (!Double.isFinite(y))
					continue;
				line.addPoint(EyeChart.point(DateUtil.toDate(model.getValueAt(row, 0)).getTime(), y));
				min = Math.min(min, y);
				max = Math.max(max, y);
			}
			ChartStyle style = new ChartStyle(ColorService.get().getColor(name));
			style.setLinesVisible(true);
			// The first series replaces the models left by an earlier fill, and later series are
			// added beside it, so a refill does not stack new lines on old ones.
			if (first)
				chart.setModel(line, style);
			else
				chart.addModel(line, style);
			first = false;
		}
		// The x axis runs from the first row's date to the last row's date, whatever order the
		// rows in between have; with one row both ends are the same date.
		chart.setXAxis(EyeChart.timeAxis(DateUtil.toDate(model.getValueAt(0, 0)),
				DateUtil.toDate(model.getValueAt(rows - 1, 0))));
		if (min <= max)
			chart.setYAxis(new Axis(min, max));
	}
}
