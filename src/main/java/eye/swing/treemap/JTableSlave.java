/*
 * Shows the ticker map's source data as a sortable table under the shared header toolbar that the
 * parent's init builds. init creates an EyeTableWidget whose column-layout hook sends less
 * important columns to the right end, pulls some columns forward and installs header and cell
 * renderers. update then toggles the score column's visibility for pick filter pages and gives the
 * widget a copy of the view's source model. Pressing a selected row writes that row's point into
 * the shared vodel and opens the view's popup. Row tints come from each row's value in the view's
 * scoreCol, so that column must hold numbers.
 */
package eye.swing.treemap;

import com.jidesoft.grid.SortableTable;

import eye.page.stock.FilterPage;
import eye.page.stock.PickFilterPage;
import eye.prop.NameInfo;
import eye.swing.ColorService;
import eye.swing.Sizes;
import eye.swing.Styles;
import eye.swing.common.DataSlave;
import eye.swing.table.EyeCellRenderer;
import eye.swing.table.EyeTableWidget;
import eye.transfer.EyeTableModel;
import eye.util.EyeMap;
import eye.util.Interupt;
import eye.util.logging.Log;
import eye.vodel.page.Env;
import eye.vodel.term.TermVodel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import org.jdesktop.swingx.color.ColorUtil;

@SuppressWarnings("serial")
public class JTableSlave extends PickMapSlave implements DataSlave.IsTableSlave{

	/**
	 * Built in init, so update and getTableWidget need init to have run first.
	 */
	private EyeTableWidget tableWidget;

	/**
	 * The label is the view's label prefix followed by "Table". Setting DEBUG to false here keeps
	 * the parent's init from adding its debug button.
	 */
	public JTableSlave(TickerMapView view) {
		super(view, view.getLabelPrefix() + "Table", "table-icon");
		dock.removeScroller();
		DEBUG = false;
	}

	@Override
	public EyeTableWidget getTableWidget() {
		return tableWidget;
	}

	@Override
	public void update() {
		// The score column only changes for a pick filter page whose tickers vodel is this slave's
		// vodel: a same-day range hides it, adding "score" once and never twice, and any other
		// range shows it again.
		if (Env.getPage() instanceof PickFilterPage) {
			PickFilterPage page = (PickFilterPage) Env.getPage();
			if (page.tickers == vodel) {
				if (page.getRange().isSameDay()) {
					if (!tableWidget.getHiddenColumns().contains("score"))
						tableWidget.getHiddenColumns().add("score");
				} else {
					tableWidget.getHiddenColumns().remove("score");
				}
			}
		}
		EyeTableModel model = view.getSource().copy();
		tableWidget.setModel(model);
	}

	protected void init() {
		super.init();
		@SuppressWarnings("unchecked")
		// watchlists, trading models and stock picks show their tickers too, hiding nothing
		List<String> hiddenColumns = Env.getPage() instanceof FilterPage ? ((FilterPage) Env.getPage()).getHiddenColumns()
				: new ArrayList<String>();
		// header is the toolbar made in super.init, which is why super.init runs first.
		tableWidget = new EyeTableWidget(view.getSource(), 
				hiddenColumns, header, "Ticker") {
			// Detail columns and the rebalance column count as less important and end up at the
			// right edge.
			protected boolean isLessImportantColumn(String columnName) {
				return NameInfo.isDetail(columnName) || columnName.equals("rebalance");
			}

			@Override
			protected void updateDisplayColumns() {
				super.updateDisplayColumns();
				SortableTable bodyTable = getBodyTable();

				// A new HighlightRenderer is installed on every layout pass, so its cached id
				// index starts fresh each time.
				setDefaultCellRenderer(new HighlightRenderer(this));
				TableColumnModel columnModel = bodyTable.getColumnModel();
				// Ids already sent to the end; without this, two less important columns A and B
				// would swap forever: A at 0 moves to the end giving B,A, the loop steps back, B
				// moves giving A,B, and so on.
				List<String> moved = new ArrayList<String>();
				for (int i = 0; i < columnModel.getColumnCount(); i++) {

					TableColumn column = columnModel.getColumn(i);
					String id = (String) column.getIdentifier();
					if (isLessImportantColumn(id)) {
						int lastIndex = columnModel.getColumnCount() - 1;
						if (i < lastIndex && !moved.contains(id)) {
							bodyTable.getColumnModel().moveColumn(i, lastIndex);
							// decrement an index to match the change we just made.
							i--;
							moved.add(id);
						}
					}


					// Every column, moved or not, gets its own TermHeaderRenderer.
					column.setHeaderRenderer(new TermHeaderRenderer());
					switch (id) {
					case "Description":
						// Description is widened only while no less important column has yet been
						// moved to the end.
						if (moved.size() == 0) {
							setScaledWidth(column, 500);
						}
						break;
					case "action":
					case "reason":
						break;
					case "score":
						setScaledWidth(column, 100);
						// Moving a column to the front shifts the earlier ones right but leaves
						// later columns where they were, so the loop needs no index fix after this
						// move.
						bodyTable.getColumnModel().moveColumn(i, 0);
						break;
					case "Company":
						bodyTable.getColumnModel().moveColumn(i, 0);
						break;
					case "Estimated Value":
						bodyTable.getColumnModel().moveColumn(i, 2);
						break;	
					}
				}
			}
			
			private void setScaledWidth(TableColumn column, int width) {
				column.setPreferredWidth(Sizes.scale( width));
			}
		};
		content.add(tableWidget);
		tableWidget.addMouseListenerToBody(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				SortableTable table = tableWidget.getTableFor(e);
				// select the row's point in the vodel and show the popup menu over the cell
				int row = table.getSelectedRow();
				// The popup follows the table's selected row, not the mouse point, and
				// getSelectedRow gives -1 when nothing is selected, in which case nothing happens.
				if (row >= 0) {
					EyeMap point = view.setValue(table.getModel(), row);
					vodel.setValue(point, false);
					assert vodel.getSelectedTickerId()!=null;
					Rectangle cellRect = table.getCellRect(table.getSelectedRow(), 
							table.getSelectedColumn(), true);
					// The popup opens at the centre of the selected cell's rectangle, spacing
					// included.
					view.popup.show(table, cellRect.x + cellRect.width/2, 
							cellRect.y  + cellRect.height/2);
				}
			}
		});
	}
	
	/**
	 * Left empty so the table slave shows nothing, not the parent's no-results label.
	 */
	@Override
	protected void noResults() {
	}

	/**
	 * Labels each header from TermVodel using the column id. Ticker gets the s5 font, watch views
	 * gray out detail columns, plot columns are coloured by their -score or -filter suffix, and a
	 * few known ids get fixed text or tooltips.
	 */
	@SuppressWarnings("serial")
	public class TermHeaderRenderer extends DefaultTableCellRenderer {

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {

			// The header value must be a String column id, or this cast throws.
			String id = (String) value;
			String label = TermVodel.getLabel(id);
			setText(label);
			
			if ("Ticker".equals(id)) {
				setText("<HTML>" + Styles.Fonts.s5(label));
			} else {
				if (view instanceof WatchMapView) {
					if (NameInfo.isDetail(id)) {
						setText("<HTML> <font color=gray>" + TermVodel.getLabel(id) + "</font>");
					}
				}

				if (id.startsWith("plot_") || id.startsWith("plot-")) {
					
					if (id.endsWith("-score")) {
						setForeground(Color.decode(ColorService.scoredOnColor));
					} else if (id.endsWith("-filter")) {
						setForeground(Color.decode(ColorService.filteredOnColor));
					} else {
						setForeground(Color.gray);
						setToolTipText(label);
					}
					// Every plot column's tooltip ends up as the view's long HTML label.
					setToolTipText("<HTML>" + view.emitLongHtmlLabel(id));
				} else if (id.equals("score")) {
					setText(view.getScoreLabel());
				} else if (id.equals("score_from")) {
					setText("from");
				} else if (id.equals("Change_1M")) {
					setToolTipText("Change over 1 month");
				} else if (id.equals("Estimated Value")) {
					setText("<html>" + Styles.Fonts.s1("Position") + " Value");
					setToolTipText("Estimated value of your position, if one exists");
				} else if (id.equals("MarketCap")) {
					setToolTipText(view.getMarketCapText());
				} else {
					setToolTipText(null);
				}

			}
			return this;
		}
	}

	/**
	 * Tints each body row from its score: selection colours when selected, gray with a delisted
	 * tooltip for NaN, alternating even/odd colours for zero, otherwise a watch view's row colour
	 * or the view's score colour at alpha 20 of 255.
	 */
	private class HighlightRenderer extends EyeCellRenderer {

		/**
		 * -1 means the id column index has not been looked up; it is fetched on the first
		 * watch-view row and reused afterwards.
		 */
		int idIndex = -1;

		public HighlightRenderer(EyeTableWidget widget) {
			super(widget);
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
				boolean hasFocus, int row, int column) {

			assert table.isShowing();
			try {
				Component defaultRenderer = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

				// A null or non-Number score throws here and lands in the catch, so the cell
				// renders as the ERROR label.
				Number score = (Number) table.getModel().getValueAt(row, view.scoreCol);
				double v = score.doubleValue();

				if (isSelected) {
					defaultRenderer.setBackground(ColorService.selected);
					defaultRenderer.setForeground(ColorService.almostWhite);
				} else if (Double.isNaN(v)) {
					setBackground(Color.gray);
					setToolTipText("DELISTED COMPANY");
					defaultRenderer.setForeground(Color.black);
				} else {

					Color color;

					if (v == 0) {
						color = ColorService.tableRows.genEvenOdd(row);
					} else if (view instanceof WatchMapView) {
						if (idIndex == -1) {
							idIndex = view.id.getIndex();
						}
						// A watch view's id column must hold Integer values for this cast.
						Integer id = (Integer) table.getModel().getValueAt(row, idIndex);

						Color watchColor = ((WatchMapView)view).getTableRowColor(id);
						if (watchColor == null) {
							color = ColorService.tableRows.genEvenOdd(row);							
						} else {
							color = ColorUtil.setAlpha(watchColor, 20);
						}
					} else {
						color = ColorUtil.setAlpha(view.getColor(v), 20);
					}

					setToolTipText(null);
					defaultRenderer.setBackground(color);
					defaultRenderer.setForeground(Color.black);
				}

				return defaultRenderer;
			} catch (Throwable t) {

				if (!(t instanceof Interupt) && !(t.getCause() instanceof Interupt)) {
					Log.warning("We are swapping data out of our table rather then creating a new table model", t);
				}	
			}

			return new JLabel("ERROR");

		}
	}
}
