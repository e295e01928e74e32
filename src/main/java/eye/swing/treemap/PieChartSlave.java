/*
 * Builds a panel of pie charts from the view's source table: one pie for each column the ticker
 * sorter service can split into labelled value bands, plus a sector pie keyed by string values.
 * Each slice counts the rows in its band and is coloured by the average of the "score" column over
 * those rows. update() makes sure the sorter service is loaded, builds the Pie objects, sizes the
 * grid, then renders each pie into a MigPanel. Hovering a pie enlarges it and shrinks the one
 * enlarged before. colorIndex, curIndex, columns and currentPie are shared by all pies of one
 * instance.
 */
package eye.swing.treemap;

import com.jidesoft.chart.Chart;
import com.jidesoft.chart.ChartType;
import com.jidesoft.chart.annotation.AutoPositionedLabel;
import com.jidesoft.chart.axis.Axis;
import com.jidesoft.chart.axis.CategoryAxis;
import com.jidesoft.chart.model.ChartCategory;
import com.jidesoft.chart.model.ChartModel;
import com.jidesoft.chart.model.ChartPoint;
import com.jidesoft.chart.model.Chartable;
import com.jidesoft.chart.model.DefaultChartModel;
import com.jidesoft.chart.model.Highlight;
import com.jidesoft.chart.model.RealPosition;
import com.jidesoft.chart.render.AbstractPieSegmentRenderer;
import com.jidesoft.chart.render.PointLabeler;
import com.jidesoft.chart.render.RaisedPieSegmentRenderer;
import com.jidesoft.chart.render.SimplePieLabelRenderer;
import com.jidesoft.chart.style.ChartStyle;
import com.jidesoft.range.CategoryRange;
import com.jidesoft.range.NumericRange;
import com.jidesoft.utils.ColorUtils;

import eye.client.service.stock.TickerSorterService;
import eye.page.stock.FilterPage;
import eye.prop.NameInfo;
import eye.prop.Prop;
import eye.prop.PropLookupService;
import eye.swing.ColorService;
import eye.swing.EyeButton;
import eye.swing.EyeWorker;
import eye.swing.S;
import eye.swing.Sizes;
import eye.swing.Styles;
import eye.swing.common.graph.EyeChart;
import eye.swing.widget.EyePanel;
import eye.swing.widget.MigPanel;
import eye.transfer.EyeTableModel;
import eye.transfer.EyeType;
import eye.util.HtmlUtil;
import eye.util.NumberUtil;
import eye.util.StringUtil;
import eye.util.collection.ListUtil;
import eye.vodel.common.DoubleListVodel;
import eye.vodel.page.Env;
import eye.vodel.term.TermVodel;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;

import net.miginfocom.layout.CC;

import org.jdesktop.swingx.color.ColorUtil;

/** 
 * a chart with pie segments
 *
 */
public class PieChartSlave extends PickMapSlave {
	/**
	 * Static, so every instance shares these sizes; adjustSizes recomputes both on each update.
	 */
	private static int PIE_CHART_WIDTH;
	private static int PIE_CHART_ZOOMED_WIDTH;
	private final String label;
	private final String colorTexts[];
	/**
	 * Next palette entry to hand out. It is never reset, so colours keep cycling across pies and
	 * across updates.
	 */
	int colorIndex;
	/**
	 * Number of pies already placed in the current layout row; adjustSizes resets it to 0.
	 */
	int curIndex;
	/**
	 * Pies per row. Integer.MAX_VALUE means every pie fits on one row and is drawn at the enlarged
	 * size.
	 */
	int columns;
	private EyePanel chartPanel;
	private List<Pie> pies;
	/**
	 * The pie last entered by the mouse, which is shown enlarged.
	 */
	private Pie currentPie;

	public PieChartSlave(TickerMapView view, String label) {
		super(view, label, "chart-pie-icon");
		this.label = label;
		// Splitting on spaces gives a palette of 20 hex colours, which createColors cycles
		// through.
		colorTexts = "#0800FF #FBFF00 #FF00E1 #FF8000 #9900FF #00D0FF #663333 #005958 #190185 #FAAFB0 #818F03 #943303 #410054 #6E62F5 #FFC400 #FC8C53 #870075 #05E8BB #675075 #1F2603".split(" ");
		DEBUG = false;
		// The lambda reads the field when called, so it returns whichever panel the latest update
		// built.
		dock.screenshot = () -> chartPanel;
	}

	public ChartStyle createStyle(Color color) {
		return new ChartStyle(color);
	}
	
	@Override
	public void destroy() {
		S.docker.mgr.removeFrame(label);
	}

	@Override
	public void display() {
		S.docker.showFrame(label);
	}

	@Override
	public void update() {
		// If the service is not yet registered, it is loaded on a background worker and update
		// runs again from done(). The return stops this pass from building pies without the
		// service.
		if (Env.get().getService(TickerSorterService.class) == null)  {
			new EyeWorker() {
				@Override
				protected void doInBackground() {
					TickerSorterService.get();
				}
				@Override
				protected void done() {
					update();
				}
			}.execute();
			return;
		}

		// watchlists, trading models and stock picks show their tickers too
		FilterPage page = Env.getPage() instanceof FilterPage ? (FilterPage) Env.getPage() : null;
		// Repeated updates would stack panels without removing the previous one first.
		if (chartPanel != null)
			content.remove(chartPanel);

		chartPanel = new MigPanel();
		chartPanel.setUI(ColorService.mapTabUI.copy());
		content.add(chartPanel, "Center");

		pies = new ArrayList<>();
		EyeTableModel source = view.getSource();
		// Columns ending in "-score" are skipped. The service's labelled doubles are tried first,
		// then a scale built from the column's own values. A built scale with fewer than 3 bands
		// is discarded, so that column gets no pie.
		for (int col=0; col< source.getColumnCount(); ++col) {

			String name = source.getColumnName(col);
			EyeType type = source.getColumnType(col);
			ArrayList list;

			if (name.endsWith("-score"))
				continue;
			
			list = TickerSorterService.get().getLabeledDoubles(name);
			
			if (list==null && type.isNumeric() && NameInfo.isPlotted(name)) {
				double[] doubles = source.createDoubleColumn(col);				
				list = TickerSorterService.get().getLabeledScale(name, doubles);
				if (list!=null && list.size()<3)
					list=null;
			}
			
			if (list != null) {
				Pie pie = new Pie(name, list);
				pies.add(pie);
			}
		}
		
		// The sector pie is always added, so pies is never empty when adjustSizes divides by its
		// size.
		addSector();

		// A false result ends the update before any pie is laid out.
		if (!configureTearSheet(page))
			return;
		adjustSizes();

		for (Pie pie: pies) {
			addPie(pie);
		}
		
		chartPanel.refresh();
	}

	/** add a pie extra pie that shows sectors */
	protected void addSector() {
		Pie pie = new Pie("Sector");
		pie.addStringData();
		pie.addScores();
		pies.add(pie);
	}

	protected void adjustSizes() {
		// determine number of columns
		int width = dock.getWidth();
		// A width of 0 means the dock has not been laid out yet, so a fraction of the frame width
		// is used instead.
		if (width == 0) 
			width = Sizes.getFrameWidth(.7, 500);
		
		PIE_CHART_WIDTH = Sizes.scale(200);
		PIE_CHART_ZOOMED_WIDTH = Sizes.scale(400);
		// Room is reserved for one pie growing to zoomed size, plus a margin. With unscaled sizes
		// 200, 400, 20 and 210 and a width of 1000, available is 780 and 780/210 is 3. Two pies
		// give 3 > 2, so each becomes min(400, 390) = 390 wide on one row. Three pies give columns
		// = 3.
		int available = width -(PIE_CHART_ZOOMED_WIDTH-PIE_CHART_WIDTH)-Sizes.scale(20);
		int totalGraphs = pies.size();
		// if there is plenty of room, don't limit width.
		int base = Sizes.scale(210);
		if (available/base > totalGraphs){
			PIE_CHART_WIDTH = Math.min(PIE_CHART_ZOOMED_WIDTH, available/totalGraphs);
			PIE_CHART_ZOOMED_WIDTH = PIE_CHART_WIDTH;
			columns = Integer.MAX_VALUE;
		}
		else {
			columns = available/base;
		}
		curIndex = 0;
	}


	/**
	 * Adds a hyperlink-style button to a segment's tooltip. Clicking it applies the service's
	 * default sort for the pie's column, sorts the view and brings the Results frame forward.
	 */
	protected void configurePopup(MigPanel panel,final Pie.PieSegment pieSegment) {
		final String chartName = pieSegment.getChartName();
		EyeButton sort = new EyeButton("Sort results by "+ TermVodel.getLabel(chartName)) {
			@Override
			public void actionPerformed(ActionEvent e) {
				String sorter = TickerSorterService.get().getDefaultSort(chartName);
				view.vodel.sortByList.setValue(sorter, false);
				view.sortBy(chartName);
				S.docker.showFrame("Results");
			}
			
		};
		panel.add(sort, new CC().dockNorth());
		sort.setButtonStyle(EyeButton.HYPERLINK_STYLE);
		sort.setBorder(new EmptyBorder(10,10,10,30));		
	}

	/**
	 * Docks the tear sheet button in the header and always returns true, so update goes on to lay
	 * out the pies.
	 */
	protected boolean configureTearSheet(FilterPage page) {
		header.add(view.ensureTearSheetButton(), new CC().dockWest());
		return true;
	}

	@Override
	protected void onSwitch() {
		super.onSwitch();

		stealTearSheet();
	}

	/**
	 * Adding the button to this header moves it out of any container that held it before, since a
	 * Swing component has only one parent.
	 */
	protected void stealTearSheet() {
		if (header !=null)
			header.add(view.ensureTearSheetButton(), new CC().dockWest());
	}
	
	/**
	 * Wraps after every `columns` pies. With columns = 3, curIndex goes 0→1, then 1→2, and the
	 * third pie sees 2 >= 2, wraps and resets to 0. With Integer.MAX_VALUE it never wraps.
	 */
	private void addPie(Pie pie) {
		CC cc = new CC().pad(0, 15, 0, 15);
		if (curIndex >= columns-1) {
			cc.wrap();
			curIndex=0;
		} else {
			curIndex++;
		}
		
		chartPanel.add(pie.render(), cc);
	}
	
	/** a Pie Chart and all its segments*/
	protected class Pie {
		/**
		 * Receives one point for each segment that has rows, added by PieSegment.render.
		 */
		public DefaultChartModel chartModel;
		
		private List<PieSegment> segments = new ArrayList<PieSegment>();
		/**
		 * Collects rows whose value is NaN. It is created only by createSegments, so it stays null
		 * in the sector pie.
		 */
		private PieSegment unknown;
		private CategoryRange<String> colors;
		/** entry in our list of columns*/
		private final int index;
		public EyeChart chart;
		private final String chartName;
		public String chartLabel;
		public String chartTip;
		public String chartTipDesc;
		
		/**
		 * Resolves the column by name. Both constructors rely on this index when reading cell
		 * values.
		 */
		public Pie(String chartName) {
			this.chartName = chartName;
			chartLabel = TermVodel.getLabel(this.chartName); 
			index = view.getSource().findColumn(chartName);
			assert index>0;
			chartModel = new DefaultChartModel();
		}

		/**
		 * Order matters here: createSegments makes the bands and the unknown segment, addData
		 * fills their rows, and addScores averages over those rows.
		 */
		public Pie(String name, ArrayList<DoubleListVodel.LabeledDouble> list) {
			this(name);
			createSegments(list);
			addData();
			addScores();
		}
		
		/**
		 * Only segments with rows get a category. The unknown segment is grey, and the others take
		 * the next palette colour, wrapping at the end. The highlight is lightened by .3 or .1
		 * depending on the parity of colorIndex after the increment. This needs chart to exist, so
		 * render calls createChart first.
		 */
		public void createColors() {
			colors = new CategoryRange<String>();
			for (PieSegment segment: segments) { 
				if (segment.getCount()>0) {	
					String color;
					// assign chart color
					if (segment==unknown) {
						color="#DDDDDD";
					} else {
						if (colorIndex >= colorTexts.length)
							colorIndex=0;
						color = colorTexts[colorIndex++];
					}
					Highlight h = new Highlight(color);
					Color highlightColor;
					if (colorIndex%2==0)
						highlightColor = ColorUtils.getDerivedColor(Color.decode(color), .3f);
					else
						highlightColor = ColorUtils.getDerivedColor(Color.decode(color), .1f);
					ChartStyle style = new ChartStyle(highlightColor);
					chart.setHighlightStyle(h, style);
					chart.setFocusable(false);
					segment.cat = new ChartCategory<String>(segment.getName());
					segment.cat.setHighlight(h);
					segment.baseColor=Color.decode(color);
					colors.add(segment.cat);
				}
			}
		}

		public EyeChart render() {
			createChart();
			createColors();

			CategoryAxis axis = new CategoryAxis<>(colors);
			// Pie values are row counts, so the value axis spans 0 to the table's row count.
			Axis valueAxis = new Axis(new NumericRange(0., view.getSource().getRowCount()));
			chart.configureChart(axis, valueAxis);
			chart.setForeground(Color.white);
			
			// Reverses the stored list, so the points enter the model in reverse band order.
			// renderTooltip reverses it back.
			segments = ListUtil.reverse(segments);
			for (PieSegment segment: segments) { 
				if (segment.getCount()>0) {
					segment.render();
				}
			}
			renderTooltip();
			return chart;
		}

		@Override
		public String toString() {
			return segments.toString();
		}
		
		/** add scores for all segments */
		protected void addScores() {
			EyeTableModel source = view.getSource();
			int scoreCol = source.findColumn("score");

			for (PieSegment segment: segments) {
				double total =0;
				int count=0;
				for (Integer row: segment.rows) {
					double score = ((Number)source.getValueAt(row, scoreCol)).doubleValue();
					if (!Double.isNaN(score)) {
						count++;
						total+=score;
					}
				}
				if (count>0) 
					segment.setScore(total / count);
			}
		}

		protected void updateToBig() {
			// The casts below depend on the title and the label renderer that createChart
			// installs.
			chart.setPreferredSize(new Dimension(PIE_CHART_ZOOMED_WIDTH, PIE_CHART_ZOOMED_WIDTH));
			chart.setTitle(StringUtil.cutOff(chartLabel,30));
			((AutoPositionedLabel)chart.getTitle()).setFont(Styles.Fonts.sectionLabel);
			((SimplePieLabelRenderer)chart.getPieSegmentRenderer().getPieLabelRenderer()).setLabelFont(Styles.Fonts.input);
		}

		protected void updateToNormal() {
			// When all pies fit on one row, the normal form is the enlarged form.
			if (columns == Integer.MAX_VALUE) {
				updateToBig(); 
				return;
			}

			chart.setPreferredSize(new Dimension(PIE_CHART_WIDTH, PIE_CHART_WIDTH));
			chart.setTitle(StringUtil.cutOff(chartLabel,25));
			((AutoPositionedLabel)chart.getTitle()).setFont(Styles.Fonts.block);
			((SimplePieLabelRenderer)chart.getPieSegmentRenderer().getPieLabelRenderer()).setLabelFont(Styles.Fonts.tiny);

		}
		
		/**
		 * Routes each row by its column value. NaN goes to unknown, and any other value goes to
		 * every band with begin <= value < end. A value that no band matches is counted in no
		 * segment, not even unknown.
		 */
		private void addData() {
			EyeTableModel source = view.getSource();
			
			for (int i=0; i < source.getRowCount(); ++i) {
				Number num = (Number) source.getValueAt(i, index);
				double value = num.doubleValue();
				
				if (Double.isNaN(value)) {
					unknown.add(i, value);
				} else {
					for (PieChartSlave.Pie.PieSegment segment: segments) {
						if (value >= segment.begin && value < segment.end) {
							segment.add(i,value);
						}
					}
				}
			}
			
			// Appended after the loop, so unknown is never tested as a band but is still scored,
			// coloured and rendered.
			segments.add(unknown);			
		}

		/** add string data as-is */
		private void addStringData() {
			EyeTableModel source = view.getSource();
			HashMap<String, PieSegment> map = new HashMap<>();

			for (int i=0; i < source.getRowCount(); ++i) {
				// Makes one segment per distinct string, in first-seen order. Passing NaN makes
				// min and max NaN, since Math.min and Math.max return NaN for a NaN argument.
				String key = (String) source.getValueAt(i, index);
				PieSegment segment = map.get(key);
				if (segment==null) {
					segment = new PieSegment(this);
					segment.setName(key);
					segments.add(segment);
					map.put(key, segment);
				}
				segment.add(i,Double.NaN);
			}
		}
		
		/**
		 * The popup shows the tooltip of the segment under the cursor, and the right-click context
		 * action is replaced by an empty body.
		 */
		private void createChart() {			
			chart = new EyeChart() {
				@Override
				public String toString() {
					return "Pie Chart for "+chartModel.getName();
				}

				@Override
				protected void createPopupContent() {
					PieSegment segment = (PieSegment) getCurrentChartPoint();
					if (segment != null) {
						tip.panel.removeAll();
						tip.panel.add(segment.createToolTip());
					}
				}
				@Override
				protected void doRightContext(MouseEvent event) {}
			};
			
			chart.gradient=null;
			chart.setBackground(ColorService.transparent);
			chart.setOpaque(false);
			chart.setFocusable(false);

			chart.setChartType(ChartType.PIE);
			ChartStyle style = new ChartStyle();
			style.setBarsVisible(true);
			style.setLinesVisible(false);
			style.setLineColor(Color.white);
			
			chart.setModel(chartModel, style);
			chart.setSelectionShowsOutline(false);

			// Slice labels use the segment's score colour as outline, a lightened version of it as
			// background, and black text.
			SimplePieLabelRenderer pieLabelRenderer = new SimplePieLabelRenderer() {

				@Override
				protected Color createBackground(Chart chart, ChartModel model, Chartable pt) {
					return ColorUtils.getDerivedColor(((PieChartSlave.Pie.PieSegment)pt).scoreColor, .9f);
				}

				@Override
				protected Color createLabelColor(Chart chart, ChartModel model, Chartable pt) {
					return Color.black;
				}

				@Override
				protected Color createOutlineColor(Chart chart, ChartModel model, Chartable pt) {
					return ((PieChartSlave.Pie.PieSegment)pt).scoreColor;
				}
			};
			
			chart.addMouseListener(new MouseListener() {
				@Override
				public void mouseClicked(MouseEvent e) {

				}
				@Override
				public void mouseEntered(MouseEvent e) {
					if (currentPie!=null && currentPie != Pie.this)
						currentPie.updateToNormal();
					doUpdate();
				}
				@Override
				public void mouseExited(MouseEvent e) {

				}
				@Override
				public void mousePressed(MouseEvent e) {
				}
				@Override
				public void mouseReleased(MouseEvent e) {
				}
				
				protected void doUpdate() {
					currentPie = Pie.this;
					dock.getContentPane().requestFocus();
					updateToBig();
						
					chartPanel.refresh();
				}
			});
			
			AbstractPieSegmentRenderer pieSegmentRenderer = new RaisedPieSegmentRenderer();

			pieLabelRenderer.setLabelColor(Color.white);
			pieLabelRenderer.setOutlineStroke(new BasicStroke(3));
			pieLabelRenderer.setLabelFont(Styles.Fonts.tiny);
			pieSegmentRenderer.setPieLabelRenderer(pieLabelRenderer);
			pieSegmentRenderer.setAlwaysShowOutlines(false);
			
			// A label shows the segment name, plus its score as a percent when the score is
			// neither 0 nor NaN.
			pieSegmentRenderer.setPointLabeler(new PointLabeler() {

				@Override
				public String getDisplayText(Chartable pt) {
					PieSegment point = (PieSegment) pt;
					StringBuilder sb = new StringBuilder(point.getName());
					if (point.getScore()!=0 && !Double.isNaN(point.getScore())) {
						sb.append(": "+ NumberUtil.formatAsPercent(point.getScore()));
					}
					return sb.toString(); 
				}});
			
			chart.setPieSegmentRenderer(pieSegmentRenderer);
			
			
			// This must run last because updateToNormal casts the pie label renderer installed
			// just above.
			updateToNormal();
		}

		/**
		 * Band i spans from value i to value i+1, and the last band is open up to
		 * Double.MAX_VALUE. Values 0, 10, 20 give [0,10), [10,20) and [20, MAX).
		 */
		private void createSegments(ArrayList<DoubleListVodel.LabeledDouble> list) {

			StringBuilder htmlTip = new StringBuilder("");

			String realKey = TickerSorterService.get().getRealKeyName(chartName);
			Prop prop = PropLookupService.get().getProp(realKey);

			if (prop != null) {
				htmlTip.append("<p><hr>"+prop.getDescription()+"</p>");
				chartTipDesc = htmlTip.toString();
			}
			

			boolean even=false;
			for (int i=0; i<list.size(); ++i) {
				PieSegment segment = new PieSegment(this);
				DoubleListVodel.LabeledDouble ld = list.get(i);
				assert chartName != null;
				String label = view.emitHtmlLabel(ld.getLabel());
				even=!even;
				segment.setName(label);
				segment.begin = ld.value;
				if (i < list.size()-1) {
					segment.end =list.get(i+1).value;
				}else {
					segment.end = Double.MAX_VALUE;
				}
				segments.add(segment);
			}
			
			unknown = new PieSegment(this);
			unknown.setName("Unknown");
		}

		/**
		 * Rebuilds the column description and a table of the non-empty segments. setLength(0)
		 * keeps the description out of chartTip, since the two are stored apart. The second
		 * reversal lists rows in band order again.
		 */
		private void renderTooltip() {
			StringBuilder htmlTip = new StringBuilder("");

			String realKey = TickerSorterService.get().getRealKeyName(chartName);
			Prop prop = PropLookupService.get().getProp(realKey);

			if (prop != null) {
				htmlTip.append("<hr><p>"+prop.getDescription()+"</p>");
				chartTipDesc = htmlTip.toString();
				
				htmlTip.setLength(0);
			}

			htmlTip.append("<hr><table style='width:90%;'><tr><th>Category</th><th>Range</th><th>Size</th><th>Score</th></tr>");
			boolean even=false;
			for (PieSegment segment: ListUtil.reverse(segments)) {
				assert chartName != null;
				if (segment.rows.size()>0) {
					HtmlUtil.emitRow(segment.getName(), htmlTip, even, 
							NumberUtil.formatWithUnits(segment.min)+" to "+NumberUtil.formatWithUnits(segment.max),
							segment.rows.size(), 
							NumberUtil.formatAsPercent(segment.score));
				}
			}

			htmlTip.append("</table>");
			this.chartTip = htmlTip.toString();
		}


		
		/**
		 * One slice: the x value is its category and the y value is its row count.
		 */
		class PieSegment extends ChartPoint {
			Pie owner;
			private double score;
			public double begin;
			public double end;
			public Color scoreColor;
			public ChartCategory<String> cat;
			/**
			 * Starting at the opposite extremes lets the first add set both min and max.
			 */
			public double min=Double.MAX_VALUE, max=-Double.MAX_VALUE;
			public Color baseColor;
			private final List<Integer> rows = new ArrayList<>();
			
			public PieSegment(Pie owner) {
				this.owner = owner;
			}
			
			public void add(int row, double d) {
				rows.add(row);
				min=Math.min(min, d);
				max=Math.max(max, d);
			}

			
			/**
			 * Builds the HTML for the slice (name, rows out of the table total, score, value
			 * range), then the column description and the pie's table. It tints the tip with the
			 * slice colour, adds the sort link, and caps the scroll pane at 300 by 350.
			 */
			public JComponent createToolTip() {
				MigPanel panel = new MigPanel(MigPanel.layoutLC().maxWidth("350"));
				int count = vodel.getSource().getRowCount();
				String html = Sizes.getTableHTMLHeader(Sizes.scale(350));
				html += "<hr><h3>"+this.getName()+"</h3> <b>Sized: </b>"+rows.size()+" of "+count+"<br>"+
				        "<b>Return: </b>"+NumberUtil.formatAsPercent(this.getScore())+"<br>"+
						"<b>Range:</b>"+NumberUtil.formatWithUnits(min)+ " to "+NumberUtil.formatWithUnits(max);
				
				if (chartTipDesc!=null)
					html+=chartTipDesc;
				
				html+=owner.chartTip;
				
				panel.addLine(new JLabel(html));
				
				chart.tip.setColor(baseColor);

				configurePopup(panel, PieSegment.this);

				JScrollPane jsp = new JScrollPane(panel);
				jsp.setOpaque(false);
				jsp.setBorder(null);
				jsp.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
				
				MigPanel wrapper = new MigPanel();
				wrapper.setOpaque(false);
				wrapper.setBackground(null);
				wrapper.add(jsp, new CC().maxHeight("300").maxWidth("350"));
				return wrapper;
			}
			
			public String getChartName() {
				return chartName;
			}
			public int getCount() {
				return rows.size();
			}
			public double getScore() {
				return score;
			}
			/**
			 * Requires createColors to have assigned cat, which it does only for segments with
			 * rows.
			 */
			public void render() {
				assert cat != null;
				setX(cat);
				setY(new RealPosition(rows.size()));
				chartModel.addPoint(this);
			}
			/**
			 * The colour comes from the view's mapping of the score, with alpha 220 out of 255.
			 */
			public void setScore(double score) {
				this.score = score;
				scoreColor = ColorUtil.setAlpha(view.getColor(score), 220);
			}
			
			@Override
			public String toString() {
				return getName()+":"+rows.size();
			}
		}
	}

}
