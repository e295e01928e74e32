package eye.swing.common.graph;

import com.jidesoft.chart.model.ChartPoint;
import com.jidesoft.chart.model.RealPosition;

/**
 * A point of a scatter chart; index is its row in the table.
 */
public class ScatterPoint extends ChartPoint {
	/**
	 * The table row the point came from, not its position in the chart model.
	 */
	public final int index;

	public ScatterPoint(int index, double x, double y, String name) {
		this.index = index;
		setX(new RealPosition(x));
		setY(new RealPosition(y));
		setName(name);
	}
}
