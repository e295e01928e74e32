package eye.swing.common.graph;

import com.jidesoft.chart.axis.Axis;
import com.jidesoft.chart.model.DefaultChartModel;
import com.jidesoft.chart.style.ChartStyle;

import eye.client.yaml.TimeTableModel;
import eye.swing.ColorService;
import eye.swing.common.DataSlave;
import eye.swing.widget.EyeBorderPanel;
import eye.util.DateUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.swing.JComponent;

/**
 * Bar chart, in its own dock, of the change of the chart's first series in each month of the rows
 * shown. The series is a cumulative percent (0 at the start), so a month's return compounds from
 * the value the month before ended on.
 */
public class TimeBreakdownSlave extends DataSlave {
	private final TimeChartView view;
	private EyeChart bars;

	public TimeBreakdownSlave(TimeChartView view) {
		super(view.getVodel().getSource(), "Breakdown", "bar-chart.png");
		this.view = view;
		// the bars follow each backtest of the page and each range of the chart
		model.addTableModelListener(e -> triggerUpdate());
	}

	/** the bars laid out in the slave, even when its dock is behind another */
	public JComponent configureForScreenshot() {
		// validate lays the bars out even while the dock is hidden.
		validate();
		return bars == null ? content : bars;
	}

	@Override
	protected void init() {
		content = new EyeBorderPanel();
		add(content);
	}

	@Override
	protected boolean isMasterLive() {
		return view.getVodel() != null && view.getVodel().isLive();
	}

	@Override
	protected void update() {
		TimeTableModel model = (TimeTableModel) this.model;
		// Column 0 holds the dates; column 1 is the series whose months are charted.
		DefaultChartModel months = new DefaultChartModel(model.getColumnName(1));
		// Starting both at 0 keeps zero inside the y axis, so bars grow from it.
		double min = 0, max = 0;
		for (double change : monthlyReturns(model)) {
			// Each month's x is its index (0, 1, 2 and so on); the x axis from -1 to the count
			// leaves a one-unit margin at each end.
			months.addPoint(EyeChart.point(months.getPointCount(), change));
			min = Math.min(min, change);
			max = Math.max(max, change);
		}
		// A new chart on each update replaces the previous one in content.
		bars = new EyeChart() {
		};
		ChartStyle style = new ChartStyle(ColorService.action);
		style.setBarsVisible(true);
		bars.setModel(months, style);
		bars.configureChart(new Axis(-1, months.getPointCount()), new Axis(min, max));
		content.center(bars);
	}

	/** the percent return of each month of the rows shown, from the value the month before ended on */
	public static List<Double> monthlyReturns(TimeTableModel model) {
		List<Double> months = new ArrayList<>();
		Calendar cal = Calendar.getInstance();
		int month = -1;
		double start = Double.NaN, last = Double.NaN;
		// Runs one row past the end so the last month is closed; with no rows the list stays
		// empty.
		for (int row = 0; row <= model.getRowCount(); row++) {
			int m = -1;
			if (row < model.getRowCount()) {
				cal.setTime(DateUtil.toDate(model.getValueAt(row, 0)));
				// Year times 12 plus month gives one increasing key per calendar month.
				m = cal.get(Calendar.YEAR) * 12 + cal.get(Calendar.MONTH);
			}
			// A month closes when the key changes; month >= 0 skips the first row.
			if (m != month && month >= 0)
				months.add(((100 + last) / (100 + start) - 1) * 100);
			if (row == model.getRowCount())
				break;
			double v = model.getDoubleAt(row, 1);
			if (m != month) {
				month = m;
				// A month starts from the previous month's last value; the first month starts from
				// its own first row. Example: one month ending at 10 and the next at 21 gives (121
				// / 110 - 1) * 100 = 10 percent.
				start = Double.isNaN(last) ? v : last;
			}
			last = v;
		}
		return months;
	}
}
