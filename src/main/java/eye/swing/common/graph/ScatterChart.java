/*
 * Plots chartModel with the action colour at the given opacity. configureChart also adds a
 * two-point least-squares line over those points. On hover, the point is put in selection and
 * nearest is set: chartModel for a ScatterPoint, the line model for any other point, null off all
 * points. Then the base chart shows the tip. chartModel must be set before configureChart runs.
 */
package eye.swing.common.graph;

import com.daltevex.selection.MutableSingleSelection;
import com.daltevex.selection.implementation.SimpleSingleSelection;
import com.jidesoft.chart.axis.Axis;
import com.jidesoft.chart.model.ChartModel;
import com.jidesoft.chart.model.Chartable;
import com.jidesoft.chart.model.DefaultChartModel;
import com.jidesoft.chart.style.ChartStyle;

import eye.swing.ColorService;
import eye.transfer.EyeTableModel;

import java.awt.Color;
import java.awt.event.MouseEvent;

import org.apache.commons.math3.stat.regression.SimpleRegression;

/**
 * Scatter chart of chartModel with a least-squares regression line (unless the regression is
 * "none"). Hovering selects the point and sets nearest to the model it belongs to.
 */
public abstract class ScatterChart extends EyeChart {
	public ScatterChartModel chartModel;
	public ChartModel nearest;
	public final MutableSingleSelection<Chartable> selection = new SimpleSingleSelection<>();
	private final String regression;
	private DefaultChartModel line;

	public ScatterChart(String regression) {
		this.regression = regression;
	}

	@Override
	public void configureChart(Axis x, Axis y, EyeTableModel model, float alpha) {
		super.configureChart(x, y, model, alpha);
		Color c = ColorService.action;
		// alpha in 0..1 is mapped to 0..255; for example, 0.5 gives 127.5, which rounds to 128.
		setModel(chartModel, new ChartStyle(new Color(c.getRed(), c.getGreen(), c.getBlue(),
				Math.round(alpha * 255))));
		// The line is null when no regression is asked for or when there are fewer than two
		// points; then no second model is added.
		line = createRegressionLine();
		if (line != null) {
			ChartStyle style = new ChartStyle(Color.blue);
			style.setLinesVisible(true);
			addModel(line, style);
		}
	}

	@Override
	protected void pointChanged(Chartable p, MouseEvent e) {
		selection.setSelected(p);
		nearest = p instanceof ScatterPoint ? chartModel : p == null ? null : line;
		super.pointChanged(p, e);
	}

	private DefaultChartModel createRegressionLine() {
		if (regression == null || "none".equalsIgnoreCase(regression) || chartModel.getPointCount() < 2)
			return null;
		SimpleRegression r = new SimpleRegression();
		// Starting from the extreme values lets the first x set both min and max.
		double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
		for (int i = 0; i < chartModel.getPointCount(); i++) {
			double x = chartModel.getPoint(i).getX().position();
			r.addData(x, chartModel.getPoint(i).getY().position());
			min = Math.min(min, x);
			max = Math.max(max, x);
		}
		DefaultChartModel model = new DefaultChartModel("regression");
		// The line spans only the data's x range: for example, points at x 1 and 3 with fit y = 2x
		// give ends (1, 2) and (3, 6).
		model.addPoint(point(min, r.predict(min)));
		model.addPoint(point(max, r.predict(max)));
		return model;
	}
}
