package eye.swing.treemap;

import com.daltevex.treemap.AbstractTreeMapNode;
import com.daltevex.treemap.TreeMap;
import com.daltevex.treemap.TreeMapField;

import eye.client.service.stock.TearSheetService;
import eye.client.service.stock.TickerTableModel;
import eye.client.yaml.HasAccountDataService;
import eye.page.stock.DataEditorPage;
import eye.page.stock.EyeRef;
import eye.page.stock.FilterPage;
import eye.page.stock.LoadTreeVodel;
import eye.page.stock.NavService;
import eye.service.stock.TickerService;
import eye.swing.AbstractView;
import eye.swing.ColorService;
import eye.swing.EyeButton;
import eye.swing.ServerWorker;
import eye.swing.widget.MigPanel;
import eye.transfer.EyeTable;
import eye.util.EyeMap;
import eye.util.ObjectUtil;
import eye.util.StringUtil;
import eye.util.swing.EyeBalloonTip;
import eye.vodel.common.TickerMapVodel;
import eye.vodel.event.VodelRefreshEvent;
import eye.vodel.page.Env;
import eye.vodel.term.TermVodel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.table.TableModel;

import net.miginfocom.layout.LC;

/**
 * Shows a table of tickers as a treemap, grouped by the column the vodel sorts by, sized by
 * market cap and coloured by score. Clicking a ticker selects it and pops up its tear sheet (its row where the page has none). The table,
 * pie and scatter slaves show the same data in docks of their own and share sharedContent, the
 * score colour legend.
 */
@SuppressWarnings("serial")
public class TickerMapView<V extends TickerMapVodel> extends AbstractView<V> {
	public TreeMapField id;
	public EyeBalloonTip popup = new EyeBalloonTip();
	/**
	 * -1 until a table has been loaded.
	 */
	public int scoreCol = -1;
	public JComponent sharedContent;
	public TreeMap treeMap;
	private EyeButton tearSheetButton;

	/** a toolbar with center (if any) in its middle */
	public static MigPanel createDefaultToolbar(Object center) {
		MigPanel toolbar = new MigPanel(new LC().fillX().insets("2").gridGap("2", "2"));
		// A center that is not a component leaves the toolbar empty.
		if (center instanceof JComponent) {
			toolbar.add((JComponent) center, "growx, pushx, alignx center");
		}
		return toolbar;
	}

	@Override
	public void display() {
		removeAll();
		setLayout(new BorderLayout());
		TickerTreeMapModel model = createModel();
		treeMap = new TreeMap(model);
		treeMap.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				AbstractTreeMapNode leaf = treeMap.getLeafAt(e.getPoint());
				// Clicks on group nodes or empty space are ignored.
				if (leaf instanceof TickerTreeMapModel.Leaf) {
					setValue(getSource(), ((TickerTreeMapModel.Leaf) leaf).row);
					popup.show(treeMap, e.getX(), e.getY());
				}
			}
		});
		StringBuilder legend = new StringBuilder("<HTML>score: ");
		// The legend's ends use the full colours, those of scores -100 and 100.
		ColorService.wrap(legend, "low", getColor(-100));
		ColorService.wrap(legend.append(" &ndash; "), "high", getColor(100));
		sharedContent = new JLabel(legend.toString());
		add(createDefaultToolbar(sharedContent), BorderLayout.NORTH);
		add(treeMap, BorderLayout.CENTER);
		vodel.addVodelRefreshHandler(event -> refreshMap());
		// Builds the map once now; later refreshes come from the vodel.
		refreshMap();
		new JTableSlave(this);
		new PieChartSlave(this, getLabelPrefix() + "Pie");
		new ScatterChartSlave(this);
	}

	@Override
	public V getVodel() {
		return vodel;
	}

	protected TickerTreeMapModel createModel() {
		return new TickerTreeMapModel(this);
	}

	/** rebuilds the map from the vodel's table */
	protected void refreshMap() {
		// a page whose update has not come back yet has no table
		if (getTable() != null) {
			// The score column is looked up again on each refresh, since a new table may order its
			// columns differently.
			scoreCol = getSource().findColumn("score");
			id = new TreeMapField(getSource().findColumn(TickerService.ROW_ID), TickerService.ROW_ID);
		}
		((TickerTreeMapModel) treeMap.getModel()).update();
		treeMap.repaint();
	}

	/** white for 0, turning red for negative and green for positive scores, full at +-100 */
	public Color getColor(double score) {
		// E.g. -50 gives strength .5 and fade 128, so (255,128,128); 150 is capped at full
		// strength, so pure green (0,255,0); 0 gives white.
		float strength = (float) Math.min(1, Math.abs(score) / 100);
		int fade = Math.round(255 * (1 - strength));
		return score < 0 ? new Color(255, fade, fade) : new Color(fade, 255, fade);
	}

	/** prefix of the slaves' dock titles: the vodel's label, if it has one */
	public String getLabelPrefix() {
		// E.g. a label L gives slave titles such as "L Pie"; with no label just "Pie".
		return StringUtil.hasContent(vodel.getLabel()) ? vodel.getLabel() + " " : "";
	}

	public String emitHtmlLabel(String column) {
		return TermVodel.getLabel(column);
	}

	/** the column's label in bold, then its description */
	public String emitLongHtmlLabel(String column) {
		String description = getSource().getToolTipText(getSource().findColumn(column));
		// Without a description only the bold label is returned.
		return "<b>" + emitHtmlLabel(column) + "</b>" + (description == null ? "" : "<br>" + description);
	}

	public String getScoreLabel() {
		return emitHtmlLabel("score");
	}

	public String getMarketCapText() {
		return "Market capitalization; it sets the size of a ticker in the map";
	}

	/** whether the column can be chosen, e.g. as a chart axis: in the table and not hidden by the page */
	public boolean showInDropDown(String column) {
		if (column == null || !getSource().containsColumn(column)) {
			return false;
		}
		// Only a FilterPage hides columns; on any other page every table column can be chosen.
		return !(Env.getPage() instanceof FilterPage) || !((FilterPage<?>) Env.getPage()).getHiddenColumns().contains(column);
	}

	/** sorts (and so groups) the map by the column */
	public void sortBy(String column) {
		vodel.sortBy.setValue(column, false);
		// The source is resorted before the refresh, so the map regroups by the new column.
		getSource().updateSort();
		vodel.refresh(VodelRefreshEvent.DATA);
	}

	/** a button that pops up the selected ticker's tear sheet */
	public EyeButton ensureTearSheetButton() {
		// Created once and reused on later calls.
		if (tearSheetButton == null) {
			tearSheetButton = new EyeButton("Tear sheet") {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Does nothing until a ticker has been selected.
					if (vodel.getValue() != null) {
						popup.show(this, 0, getHeight());
					}
				}
			};
		}
		return tearSheetButton;
	}

	public TickerTableModel getSource() {
		return vodel.getSource();
	}

	public EyeTable getTable() {
		return vodel.getTable();
	}

	/**
	 * Selects the row of model (without notifying) and puts its columns into the popup; returns
	 * the row as a map of column name to value.
	 */
	public EyeMap setValue(TableModel model, int row) {
		EyeMap<Object> point = new EyeMap<>();
		StringBuilder html = new StringBuilder("<HTML>");
		// Every column goes into the returned map, but only choosable columns into the popup.
		for (int col = 0; col < model.getColumnCount(); col++) {
			String name = model.getColumnName(col);
			Object value = model.getValueAt(row, col);
			point.put(name, value);
			if (showInDropDown(name)) {
				html.append("<b>").append(emitHtmlLabel(name)).append("</b>: ").append(ObjectUtil.format(value)).append("<br>");
			}
		}
		vodel.setValue(point, false);
		JLabel content = new JLabel(html.toString());
		popup.setContent(content);
		// When the page names a tear sheet, the row shown now is later replaced by it.
		if (Env.getPage() instanceof DataEditorPage && !((DataEditorPage<?>) Env.getPage()).tearSheet.isEmpty())
			showTearSheet(((DataEditorPage<?>) Env.getPage()).tearSheet.getValue(), (String) point.get("TickerId"), content);
		return point;
	}

	/** replaces the row in content by the ticker's tear sheet: the macro's description filled from the server's row */
	private void showTearSheet(EyeRef ref, String ticker, JLabel content) {
		new ServerWorker() {
			// Filled in the background and read only in done().
			StringBuilder html = new StringBuilder("<HTML>");

			@Override
			protected void doInBackground() {
				EyeTable table = HasAccountDataService.get().loadTearSheet(ticker, ref.recordId, null);
				EyeMap<Object> row = new EyeMap<>();
				for (int col = 0; col < table.getColumnCount(); col++)
					row.put(table.getName(col), table.getValueAt(0, col));
				// the account's default comes without its description, which the Explorer's node has
				LoadTreeVodel.LoadNode node = ref.recordDescription == null ? NavService.get().getLoadNode(ref.recordId) : null;
				TearSheetService.emitTearSheet(row, html, node == null ? ref : node.createRef(), null);
			}

			@Override
			protected void done() {
				content.setText(html.toString());
				// Reshown only if still open, so that it fits the new content; a popup closed
				// meanwhile stays closed.
				if (popup.panel.isShowing())
					popup.setVisible(true);
			}
		}.execute();
	}
}
