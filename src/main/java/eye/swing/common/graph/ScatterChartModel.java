package eye.swing.common.graph;

import com.jidesoft.chart.axis.Axis;
import com.jidesoft.chart.model.DefaultChartModel;
import com.jidesoft.range.NumericRange;

import eye.transfer.EyeTableModel;

/**
 * The rows of a table as scatter points: one column gives x, another y.
 */
public class ScatterChartModel extends DefaultChartModel {
	private final EyeTableModel source;
	public Axis xAxis;
	public Axis yAxis;

	public ScatterChartModel(String name, EyeTableModel source) {
		super(name);
		this.source = source;
	}

	/** the range of the y values; empty (0, 0) without points */
	public NumericRange getYRange() {
		if (getPointCount() == 0)
			return new NumericRange(0, 0);
		// Starts at the opposite extremes, so the first point sets both bounds.
		double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
		for (int i = 0; i < getPointCount(); i++) {
			double y = getPoint(i).getY().position();
			min = Math.min(min, y);
			max = Math.max(max, y);
		}
		return new NumericRange(min, max);
	}

	/**
	 * adds a point for every row whose x and y are numbers, named by the name column. colorBy
	 * names the column that would colour the points; the chart does not colour by value.
	 */
	public void populate(int xCol, int yCol, int nameCol, String colorBy) {
		// Points are appended; calling this again adds every row a second time.
		for (int row = 0; row < source.getRowCount(); row++) {
			// Rows with a NaN or infinite x or y are skipped, so point positions and row numbers
			// can differ.
			double x = source.getDoubleAt(row, xCol), y = source.getDoubleAt(row, yCol);
			if (Double.isFinite(x) && Double.isFinite(y))
				addPoint(new ScatterPoint(row, x, y,
						nameCol < 0 ? null : String.valueOf(source.getValueAt(row, nameCol))));
		}
	}
}
