/*
 * Builds and rebuilds a scatter chart for a ticker map view. The x, y and color columns come from
 * the vodel and are checked against the view's dropdown, with a fallback x column chosen when none
 * is usable. createScatterChart gets its model from createChartModel, whose axes come from
 * getAxis, then installs a chart whose popup shows either the picked point or a rise/run against
 * the regression line. setupHeader must run before any chart is built, because getAxis reads the
 * ignoreOutliers checkbox that setupHeader creates; the checkbox, its right-click threshold cycle
 * and the transparency button all rebuild the chart.
 */
package eye.swing.treemap;

import com.jidesoft.chart.axis.Axis;
import com.jidesoft.chart.axis.DefaultNumericTickCalculator;
import com.jidesoft.chart.model.ChartModel;
import com.jidesoft.chart.util.Pair;
import com.daltevex.treemap.TreeMapField;

import eye.EyeConstants;
import eye.swing.ColorService;
import eye.swing.EyeButton;
import eye.swing.SwingRenderingService;
import eye.swing.common.graph.ScatterChart;
import eye.swing.common.graph.ScatterChartModel;
import eye.swing.common.graph.ScatterPoint;
import eye.swing.pick.PickMapView;
import eye.swing.widget.MigPanel;
import eye.transfer.EyeType;
import eye.util.NumberUtil;
import eye.util.UserException;
import eye.util.logging.Log;
import eye.util.swing.EyeBalloonTip;
import eye.util.swing.ImageUtil;
import eye.vodel.common.TickerMapVodel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Iterator;
import java.util.concurrent.Callable;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import net.miginfocom.layout.CC;

/**
 * Show a scatter chart.
 * Menu allows you to ignore the outliers, or to color one axis with another attribute,
 * or provide a regression line.
 *
 *
 */
public class ScatterChartSlave extends PickMapSlave {

	public ScatterChart scatterChart;
	public JLabel details;
	EyeBalloonTip linePopup;
	JCheckBox ignoreOutliers;
	private ScatterChartModel chartModel;
	/**
	 * Stays at -1 until the transparency button is first pressed, and the chart uses 0.6 alpha
	 * until then; after that it indexes alphaChoices.
	 */
	private int alphaIndex = -1;
	private final float[] alphaChoices = new float[]{.05F, .1F, .2F, .4F, .8F};
	/**
	 * Percentage of valid values dropped from each end when outliers are ignored; a right click
	 * cycles it through 1, 5 and 10.
	 */
	private int threshold = 1;
	int labelCol;

	public ScatterChartSlave(final TickerMapView view) {
		super(view, view.getLabelPrefix() + "Scatter", "scatter-chart.png");
		DEBUG = false;
		// Defaults the regression to cubic when none has been chosen yet.
		if (vodel.scatterRegression.getValue() == null) {
			{
				vodel.scatterRegression.setValue("cubic",false);
			}
		}
	}


	public void createScatterChart(boolean report) {
		// The old chart is removed first, so content never holds two charts, and no chart is left
		// even when this method returns early below.
		if (scatterChart != null) {
			content.remove(scatterChart);
			scatterChart = null;
		}
		String xValue = vodel.scatterChartX.getValue();
		String yValue = vodel.scatterChartY.getValue();
		String value = vodel.scatterChartColor.getValue();
		if (!view.showInDropDown(xValue)) {
			// x not pickable 
			xValue = null;
		}
		// An unusable color column is replaced by UNUSED and written back, so the header shows the
		// same choice the chart uses.
		if (!view.showInDropDown(value)) {
			value = EyeConstants.UNUSED;
			vodel.scatterChartColor.setValue(value,false);
		}
		
		if (!view.showInDropDown(yValue)) {
			yValue = "score";
			vodel.scatterChartY.setValue(yValue,false);
		}

		
		// Fallback order for x: the first Float field of a pick map's filtered fields, then
		// MarketCap if the first row has a positive market cap, then Trading_Days; the choice is
		// stored in the vodel.
		if (xValue == null) {
			{
				/*
				 * Lets find the first float column
				 */
				if (view instanceof PickMapView) {
					PickMapView pickMapView = (PickMapView)view;
					Iterator<TreeMapField> iterator = pickMapView.filteredByPopup.iterator();
					TreeMapField treeMapField;
					int i;
					while (iterator.hasNext()) {
						treeMapField = iterator.next();
						i = treeMapField.getIndex();
						EyeType eyeType = view.getTable().getColumnTypes().get(i);
						if (eyeType.equals(EyeType.Float)) {
							xValue = treeMapField.getName();
							break;
						}
					}
				}
				if (xValue == null) {
					if (vodel.getSource().getRowCount() > 0) {
						double d = vodel.getSource().getTable().getDoubleAt(0, "MarketCap");
						if (d > 0) {
							xValue = "MarketCap";
						}
					}
					if (xValue == null) {
						xValue = "Trading_Days";
					}
				}
			}
			vodel.scatterChartX.setValue(xValue,false);
		}
		// The same column on both axes gives no chart; the message is shown only when the call
		// comes from update, not from the header controls.
		if (xValue.equals(yValue)) {
			if (report) {
				SwingRenderingService.get().report("Scatter Charts must have distinct values for x and y");
			}
			return;
		}
	
		chartModel = createChartModel(xValue, yValue);

		// Suffix for y values in the line popup when y is the score.
		String maybeYPercent = yValue.equals("score") ? "%" : "";
		
		scatterChart = new ScatterChart(vodel.scatterRegression.getValue()) {

			@Override
			public void createPopupContent() {
				assert scatterChart == this;
				ChartModel model = scatterChart.nearest;
				if (!isShowing()) {
					return;
				}
				// The nearest model is a ScatterChartModel when a data point is hit; any other
				// model is taken as the regression line.
				if (model == null) {
					Log.warning("What happened to our model?");
					return;
				}
				if (model instanceof ScatterChartModel) {
				tip = view.popup;
				ScatterPoint point = (ScatterPoint) scatterChart.selection.getSelected();
				view.setValue(vodel.getSource(), point.index);
				linePopup.setVisible(false);
				}
				else {
					view.popup.setVisible(false);
					// no points
					double x = selection.getSelected().getX().position();
					double y = selection.getSelected().getY().position();
					
					// The slope is measured from the line's first point to the selected point on
					// the line.
					double dy = model.getPoint(0).getY().position();
					double dx = model.getPoint(0).getX().position();
					double slope = NumberUtil.calcSlope(dx, x, dy, y);
					String slopeStr = NumberUtil.formatWithUnits(slope);
					linePopup.setContent(new JLabel(String.format("<HTML>Point: (%s, %s), Rise/Run %s;",
							NumberUtil.formatWithUnits(x),
							NumberUtil.formatWithUnits(y) + maybeYPercent,
							slopeStr)));
					tip = linePopup;
				}
				
			}
			
		};
		 
		linePopup = new EyeBalloonTip();
		linePopup.setColor(Color.blue);
		linePopup.setContent(new JLabel("<HTML>Represents a  regression line"));

		if (yValue.equals("score")) {
			chartModel.yAxis.setLabel(getReturnLabel());
		}
		scatterChart.chartModel = chartModel;
		float alpha = alphaIndex >= 0 ? alphaChoices[alphaIndex] : .6f;
		scatterChart.configureChart(chartModel.xAxis, chartModel.yAxis, vodel.getSource(),
				alpha);

		content.add(scatterChart, BorderLayout.CENTER);
		// Refresh only while visible; a hidden slave keeps the new chart without repainting it.
		if (isShowing()) {
			refresh();
		}
	}

	@Override
	public void init() {
		super.init();
		setupHeader();
		startUpdate();
		dock.screenshot = new Callable<JComponent>() {

			@Override
			public JComponent call() throws Exception {
				// A screenshot is offered only when the model has a y range; otherwise null is
				// returned.
				if (chartModel != null && chartModel.getYRange().size() > 0) {
					return scatterChart;
				}

				else {
					return null;
				}
			}
		};
	}
	
	@Override
	public void setOutOfDate(boolean outOfDate) {
		super.setOutOfDate(outOfDate);
		if (scatterChart != null) {
			// The chart is disabled while its data is out of date.
			scatterChart.setEnabled(!outOfDate);
		}
	}

	public void setTooltipOnOutliers() {
		ignoreOutliers.setToolTipText("<HTML> Throw out results in the top and bottom " + threshold
				+ "% <br> <i>Right click to cycle through 1%,5%,10%");
	}

	@Override
	public void update() {
		// DEBUG is set false in the constructor, so the header is rebuilt here only if DEBUG is
		// changed later.
		if (DEBUG) {
			header.removeAll();
			setupHeader();
			if (isDebug()) {
				addDebug();
			}
		}
		createScatterChart(true);
	}

	protected ScatterChartModel createChartModel(String xValue, String yValue) {

		ScatterChartModel scatterChartModel = new ScatterChartModel("scatter chart", vodel.getSource());
		scatterChartModel.xAxis = getAxis(xValue);

		scatterChartModel.yAxis = getAxis(yValue);

		String value = vodel.scatterChartColor.getValue();
		// Columns are looked up by name in the source and passed to populate as indexes, together
		// with the color column name.
		int tickerCol = vodel.getSource().findColumn("Ticker");
		scatterChartModel.populate(vodel.getSource().findColumn(xValue), vodel
				.getSource().findColumn(yValue), tickerCol, value);
		return scatterChartModel;
	}

	private Axis getAxis(String title) {
		int start = 0;
		int end;
		double lower;
		double upper;
		// Outlier mode sorts the raw column and takes bounds from trimmed ranks; otherwise the
		// vodel's precomputed range is used.
		if (ignoreOutliers.isSelected()) {
			double[] values = vodel.getSource().createDoubleColumn(title);
			Arrays.sort(values);
			int length = values.length;
			double value = Double.NaN;

			// find the last valid double value (NaN sorts to the end)
			while (Double.isNaN(value)) {
				length--;
				if (length < 0) {
					throw new UserException("No usable points can be plotted using column " + title, true);
				}
				value = values[length];
			}

			// if selected, try to ignore the top and bottom threshold percentage of the valid values
			int offset = threshold * (length + 1) / 100;
			start = offset;
			end = length - offset;
			lower = values[start];
			upper = values[end];
		} else {
			Pair pair = vodel.getRange(title);
			if (pair == null) {
				throw new UserException("Uh oh, we do not have enough data points to create a scatter chart.", true);
			} else {
				lower = (Double) pair.getFirst();
				upper = (Double) pair.getSecond();
			}
			end = vodel.getTable().getRowCount() - 1;
		}

		// Pads each side by 10% of the range. Example: 0.2 to 0.9 gives range 0.7 and pad 0.07;
		// since 0 < 0.2 < 0.7 the axis runs from -0.07 to ceil(0.97) = 1, so zero stays visible.
		double range = Math.abs(upper - lower);
		double offset = range * .1f;

		if (lower > 0 && lower < range) {
			// range between 0,1 ish 
			lower = -offset;
			upper = Math.ceil(upper + offset);
		} else {
			// we could still be negative
			lower = lower - offset;
			upper = upper + offset;
			if (range > 1) {
				lower = Math.floor(lower);
				upper = Math.ceil(upper);
			}
		}

		// A column with a single value gives range 0 and no padding; for example 3 to 3 becomes 2
		// to 4, so the axis has a non-zero span.
		if (lower == upper) {
			lower--;
			upper++;
		}
		Axis scatterChartAxis = new Axis(lower, upper);
		scatterChartAxis.setLabel("<HTML>" + view.emitHtmlLabel(title));
		((DefaultNumericTickCalculator) scatterChartAxis.getTickCalculator()).setNumberFormat(
				NumberUtil.UNIT_FORMAT);

		return scatterChartAxis;
	}

	private void setupHeader() {
		TickerMapVodel vodel = view.getVodel();
		// Ignore Outliers starts checked only when the source has more than 10 rows.
		boolean enabled = vodel.getSource().getRowCount() > 10;
		ignoreOutliers = new JCheckBox("<HTML>Ignore <br>Outliers", enabled);
		setTooltipOnOutliers();
		ignoreOutliers.setBackground(ColorService.transparent);
		ignoreOutliers.setOpaque(false);
		ignoreOutliers.setForeground(Color.decode(ColorService.mapToolbarLabel));
		// Toggling rebuilds the chart without reporting errors.
		ignoreOutliers.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				createScatterChart(false);
			}
		});
		ignoreOutliers.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseClicked(MouseEvent e) {
				if (SwingUtilities.isRightMouseButton(e)) {
					if (threshold == 1) {
						threshold = 5;
					} else if (threshold == 5) {
						threshold = 10;
					} else {
						threshold = 1;
					}
					setTooltipOnOutliers();
					createScatterChart(false);
				}
			}
		});

		// Each axis and color button gets a copy of these constraints with its own cell.
		CC lcc = new CC().width("80px").growX().growY().growPrioX(0).gapAfter("5:10:20");

		MapAxisButton x = new MapAxisButton(vodel.scatterChartX, this);
		header.add(x, MigPanel.copy(lcc).cell(0, 0));

		MapAxisButton y = new MapAxisButton(vodel.scatterChartY, this);
		header.add(y, MigPanel.copy(lcc).cell(1, 0));

		MapColorButton color = new MapColorButton(vodel.scatterChartColor, this);
		header.add(color, MigPanel.copy(lcc).cell(5, 0));

		// The shared wrapper takes the spare width between the buttons.
		header.add(sharedWrapper, new CC().growPrioX(1000).alignX("center").cell(2, 0).pushX());

		header.add(ignoreOutliers, new CC().spanY());

		RegressionButton regressionButton = new RegressionButton(vodel.scatterRegression, this);
		header.add(regressionButton, new CC().width("70px"));


		// cycle through available alphas
		try {
		ImageIcon icon = ImageUtil.getIcon("transparent.jpg", 20);
		EyeButton transparentButton = new EyeButton(icon,
				"<HTML>Adjust Transparency of dots <br> Will cycle between 0.1 to 1") {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Wraps after the last choice; the first press moves from -1 to 0, giving 0.05.
				alphaIndex++;
				if (alphaIndex >= alphaChoices.length) {
					alphaIndex = 0;
				}
				// The rebuild goes through update, so an x/y clash is reported here, unlike with
				// the checkbox.
				ScatterChartSlave.this.update();
			}
		};

		header.add(transparentButton, new CC().gapBefore("0:10:10").gapAfter("0:10:10"));
		} catch (Throwable t) {
			Log.warning(t);
		}

	
	}




}
