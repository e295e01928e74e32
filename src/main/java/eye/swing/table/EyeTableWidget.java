/*
 * Shows an EyeTableModel in two SortableTables that share one sortable model and one selection
 * model. A "fixed" table sits in the scroll pane's row header and stays in place, while a body
 * table scrolls. Data flows from the source model through the quick search's filterable display
 * model into a SortableTableModel wrapper that picks a comparator per column type, and both tables
 * read from that wrapper. setModel moves the named fixed columns out of the body, then restyles
 * headers and rebuilds the search filters. A header toolbar holds the quick search and an Excel
 * export, which writes fixed columns followed by body columns to one sheet.
 */
package eye.swing.table;

import com.jidesoft.grid.AbstractTableFilter;
import com.jidesoft.grid.IFilterableTableModel;
import com.jidesoft.grid.SortableTable;
import com.jidesoft.grid.SortableTableModel;
import com.jidesoft.grid.TableColumnChooserPopupMenuCustomizer;
import com.jidesoft.grid.TableHeaderPopupMenuInstaller;
import com.jidesoft.hssf.HssfTableUtils;
import com.jidesoft.swing.StringConverter;

import eye.service.stock.TickerService;
import eye.swing.ColorService;
import eye.swing.EyeButton;
import eye.swing.Sizes;
import eye.swing.Styles;
import eye.swing.treemap.TickerMapView;
import eye.swing.widget.EyeBorderPanel;
import eye.swing.widget.EyePanel;
import eye.swing.widget.MigPanel;
import eye.swing.widget.SearchWidget;
import eye.transfer.EyeTableModel;
import eye.transfer.EyeType;
import eye.transfer.HtmlRepresenter;
import eye.util.ExceptionUtil;
import eye.util.FileUtil;
import eye.util.HtmlUtil;
import eye.util.LinkedEyeMap;
import eye.util.ObjectUtil;
import eye.util.StringUtil;
import eye.util.UserException;
import eye.util.collection.ListUtil;
import eye.util.logging.Log;
import eye.util.swing.ClipboardUtil;
import eye.util.swing.ImageUtil;
import eye.vodel.page.Env;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import net.miginfocom.layout.CC;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;

public class EyeTableWidget extends EyeBorderPanel  {
	

	/**
	 * Scrolling table; after setModel it holds every shown column except the fixed ones.
	 */
	private final SortableTable bodyTable;
	/**
	 * Placed inside the row-header viewport, so it does not move when the body scrolls sideways;
	 * setModel gives it the same model and selection model as the body.
	 */
	private SortableTable fixedTable;
	private EyeButton export;
	private final SearchWidget quickSearch;
	public boolean freeze;
	/**
	 * Column identifiers that setModel moves into the fixed table; toHtml also reads its length to
	 * choose each card's key.
	 */
	public String[] fixedColumns;
	/**
	 * Row-header view holding the fixed table; its preferred size is reset to the fixed table's
	 * after each column change so the header area tracks the fixed columns' width.
	 */
	private final JViewport viewport;
	/**
	 * Unfiltered model; column types, labels, displayed widths and colours are looked up here by
	 * identifier.
	 */
	EyeTableModel source;
	/**
	 * Each createTable call overwrites this, so after construction it holds the renderer made for
	 * the fixed table.
	 */
	private EyeCellRenderer renderer;

	/**
	 * Identifiers that updateDisplayColumns removes from both column models; null means nothing is
	 * hidden.
	 */
	private List<String> hiddenColumns;

	/**
	 * Sorting layer over the search display model, shared by both tables and read directly by
	 * getRowAsMap and toHtml.
	 */
	private SortableTableModel wrapper;
	public MigPanel header;


	public EyeTableWidget(EyeTableModel model, List<String> hiddenList, MigPanel header1, String... fixedColumns) {
		// An empty panel takes the NORTH slot; a default toolbar added below replaces it there,
		// while a supplied header is not added here at all.
		this.add(new EyePanel(new BorderLayout()),BorderLayout.NORTH);
		// Rebuilds the typed filters for the current searching columns before the widget's own
		// filtering runs.
		quickSearch = new SearchWidget(null, null) {
			@Override
			public void applyFilter(String text) {
				updateFilters();
				super.applyFilter(text);
			}
		};
		this.hiddenColumns = hiddenList;
		this.fixedColumns = fixedColumns;
		if (fixedColumns!=null) {
			for (String s : fixedColumns)
				assert model.findColumn(s)>=0;
		}
		if (header1==null) {
			header1= TickerMapView.createDefaultToolbar(null);
			this.add(header1, BorderLayout.NORTH);
		}
		this.header = header1;
        // bodyTable must be assigned before createFixedTable, which names and sets the font on
        // both tables.
        createHeader(header1);
        bodyTable = createTable();
        createFixedTable();
        // Row height comes from a sample label in the block font, e.g. a preferred height of 15
        // gives rows of 18 pixels; heights under 12 leave the table default.
        JLabel label = new JLabel("TEXT");
        label.setFont(Styles.Fonts.block);

        int height = label.getPreferredSize().height;
        if (height<12) {
        	Log.warning(height+ " cannot be right, so avoiding this padding");
        } else {
	        bodyTable.setRowHeight((int)(height*1.2));
	        fixedTable.setRowHeight((int)(height*1.2));
        }

        final JScrollPane scrollPane = new JScrollPane(bodyTable);
         // The viewport must exist before setModel, which sets its preferred size.
         viewport = new JViewport();
        viewport.setView(fixedTable);
        setModel(model);
        scrollPane.setRowHeaderView(viewport);
        // Placing the fixed table's header in the upper-left corner keeps it aligned above the
        // row-header view.
        scrollPane.setCorner(JScrollPane.UPPER_LEFT_CORNER, fixedTable.getTableHeader());
        this.add(scrollPane);
    }

    public <B extends JComponent> B addButton(B b, CC cc) {
		header.add(b, cc);
		return b;
	}
	public void addListSelectionListener(ListSelectionListener l) {
		bodyTable.getSelectionModel().addListSelectionListener(l);
	}
	/**
	 * Registered on both tables so clicks on fixed columns reach the same listener.
	 */
	public void addMouseListenerToBody(MouseAdapter a) {
		bodyTable.addMouseListener(a);
		fixedTable.addMouseListener(a);
	}

	public void excelExport(String filename) {
		FileOutputStream fos = null;
    	try {
	        // A name such as "data" becomes "data.xls".
	        if (!filename.endsWith("xls")) {
				filename = filename +".xls";
			}
	        fos = new FileOutputStream(new File(filename));
            // A throwaway table on the same model gets its auto-created columns cleared and
            // refilled with the fixed columns and then the body columns, so the sheet follows the
            // on-screen order and skips hidden columns.
            SortableTable dummy = new SortableTable(bodyTable.getModel());
            TableColumnModel cm = dummy.getColumnModel();
            clearColumns(cm);
            for (int i = 0; i < fixedTable.getColumnCount(); i++) {
                TableColumn col = fixedTable.getColumnModel().getColumn(i);
                cm.addColumn(col);
            }
            for (int i = 0; i < bodyTable.getColumnCount(); i++) {
                TableColumn col = col(i);
                cm.addColumn(col);
            }
            // The header converter maps each identifier to its source label, strips any HTML with
            // Jsoup, and marks derived columns: id "pe-filter" with label "P/E" becomes "P/E
            // filtered".
            HssfTableUtils.export(dummy, fos, 0, 0,
                    dummy.getRowCount(), dummy.getColumnCount(),
                    "SortableTable", true, new Exporter(), new StringConverter(){
					@Override
					public String convert(String id) {
						final int ix = source.findColumn(id);
						String label = source.getColumnLabel(ix);
						if (label.contains("<"))
							label = Jsoup.parse(label).text();
						if (id.endsWith("-filter"))
							label = label + " filtered";
						else if (id.endsWith("-score"))
							label = label + " scored";
						return label;
					}});
            // Closed before Excel is launched so the file is complete on disk.
            fos.close();
            ClipboardUtil.copyToClipboard(filename);
            if (FileUtil.launchExcel(filename)) {
            	Env.getRenderingService().report("<HTML>Opened Excel with <b> " + filename+  "</b> <br> Just in case there was a problem the path was copied to your clipboard as well.");
			}
            else {
	            String extra = "";
	            if (FileUtil.isWindows()) {
	            	extra = "<br> Supply a path with no spaces to directly open in excel.";
	            }
	            Env.getRenderingService().report("<HTML>Finished exporting to <b>" + filename + "</b> <br>which has been copied into your clipboard. " + extra);
            }
        }
        catch (IOException e1) {
            // A FileNotFoundException whose message mentions "used by another" is reported as a
            // file open elsewhere; other IO errors are logged and wrapped.
            if (e1 instanceof FileNotFoundException) {
	             if (e1.getMessage() != null && e1.getMessage().contains("used by another")) {
                    throw new UserException("Sorry, we can't save " + filename + ". Could it be open in another window?", e1, true);
                } else {
                    throw new UserException("<HTML>Sorry, we can't save  " + e1.getMessage(), e1, true);
                }
            } else {
                Log.warning(e1);
                throw ExceptionUtil.wrap(e1);
            }
        }
        finally {
            // a failed export still lets go of the file
            IOUtils.closeQuietly(fos);
        }
	}

	public SortableTable getBodyTable() {
		return bodyTable;
	}

	public IFilterableTableModel getDisplayTableModel() {
		return quickSearch.getDisplayTableModel();
	}

	public List<String> getHiddenColumns() {
		return hiddenColumns;
	}

	/**
	 * Reads the wrapper, so the row index is in sorted order, and returns one entry per model
	 * column, including hidden and fixed columns, keyed by column name.
	 */
	public LinkedEyeMap getRowAsMap(int row) {
		LinkedEyeMap map = new LinkedEyeMap();
		TableModel m = wrapper;
		for (int i = 0; i < m.getColumnCount(); i++) {
			String key = m.getColumnName(i);
			Object value = m.getValueAt(row, i);
			map.put(key, value);
		}
		return map;
	}
	public EyeTableModel getSource() {
		return source;
	}
	public SortableTable getTableFor(EventObject a) {
		final Object object = a.getSource();
		return getEnclosingTable(object);
	}

	/**
	 * Fixed table first; the loops in setColumnWidth and getTableColumn stop at the first table
	 * that has the column.
	 */
	public List<SortableTable> getTables() {
		return ListUtil.create(fixedTable, bodyTable);
	}

	/**
	 * Body columns only, with a tab after each header value, including the last.
	 */
	public String prettyColumnString() {
        Enumeration en = bodyTable.getColumnModel().getColumns();
        StringBuilder sb = new StringBuilder();
        while (en.hasMoreElements()) {
            TableColumn column = (TableColumn) en.nextElement();
            sb.append(column.getHeaderValue() + "\t");
        }
        return sb.toString();

    }
	public void setCellRenderer(String id, EyeCellRenderer renderer) {
		TableColumn col = getTableColumn(id);
		col.setCellRenderer(renderer);
	}
	/**
	 * JTable.getColumn throws IllegalArgumentException for an absent identifier, which is caught
	 * so the next table is tried; resizing a fixed column also resizes the viewport.
	 */
	public void setColumnWidth(String id, int width) {
		for(SortableTable  t : getTables()) {
			try {
				TableColumn col = t.getColumn(id);
				if (col==null)
					continue;
				col.setPreferredWidth(width);
				if (t==fixedTable)
					viewport.setPreferredSize(fixedTable.getPreferredSize());
				return;
			} catch (IllegalArgumentException e) {}
		}
		throw new IllegalStateException(id + " column not found");

	}
	/**
	 * The renderer field is not updated here.
	 */
	public void setDefaultCellRenderer(EyeCellRenderer r) {
		for(SortableTable  t : getTables()) {
			t.setDefaultCellRenderer(r);
		}
	}
	public void setHiddenColumns(List<String> newList) {
		hiddenColumns = newList;
	}
	public void setModel(EyeTableModel eyemodel) {
		// Must run on the event thread; like the null check, this is enforced only when assertions
		// are enabled.
		assert SwingUtilities.isEventDispatchThread();
		assert eyemodel!=null;
		this.source = eyemodel;
		quickSearch.setTableModel(source);
		IFilterableTableModel m = quickSearch.getDisplayTableModel();
		wrapper = new SortableTableModel(m) {
			private EyeDoubleComparator compareNumbers = new EyeDoubleComparator();
			private EyeObjectComparator compareRest = new EyeObjectComparator();
			@Override
			protected Comparator getComparator(int column) {
				final String identifier = getColumnName(column);
				assert source!=null;
				EyeType et = source.getColumnType(identifier);
				assert et!=null : "why does " + identifier + " of index " + column + " not have a type?";
				if (et.isFloat())
					return compareNumbers;
				else
					return compareRest; 			
			}
		};
		// Makes the wrapper use getComparator for every column rather than only for some column
		// classes.
		wrapper.setAlwaysUseComparators(true);
		bodyTable.setModel(wrapper);
		fixedTable.setModel(wrapper);
		TableColumnModel fixedColumnModel = fixedTable.getColumnModel();
		// Setting the model gives the fixed table a column for every model column, so it is
		// emptied and then given only the fixed columns taken out of the body.
		clearColumns(fixedColumnModel);
		for (String id : fixedColumns) {
			TableColumn col = bodyTable.getColumn(id);
			assert col!=null;
			bodyTable.removeColumn(col);
			fixedColumnModel.addColumn(col);
		}
		updateDisplayColumns();
		updateFilters();
		// A shared selection model means selecting a row in either table highlights it in both.
		fixedTable.setSelectionModel(bodyTable.getSelectionModel());
		viewport.setPreferredSize(fixedTable.getPreferredSize());

		// The column chooser menu is installed only on the body table's header.
		new TableHeaderPopupMenuInstaller(bodyTable).addTableHeaderPopupMenuCustomizer(new TableColumnChooserPopupMenuCustomizer());

	}
	public void setSelectedRow(int row) {
		for (SortableTable t : getTables())
			t.setRowSelectionInterval(row, row);

	}

	/**
	 * Renders each row as a small label/value table, itemsPerRow of them side by side.
	 * Tables with fewer than 5 columns are rendered as a plain table instead.
	 */
	public String toHtml(int itemsPerRow) {
		final StringBuilder builder = new StringBuilder();
		// Tables with fewer than 5 source columns go out as a plain table. Otherwise each shown row
		// becomes a card, headed by the value of its first fixed column, or of its first column
		// when there is none.
		if (source.getColumnCount()<5) {
			return new HtmlRepresenter().append(getSource().getTable()).toString();
		}
		else {
			// Labels follow the body columns in their on-screen order.
			List<String> labels = new ArrayList();
			for (int i = 0; i < bodyTable.getColumnCount() ; i++) {
				String id =  bodyTable.getColumnName(i);
				final int kx = source.getColumnIndex(id);
				labels.add(source.getColumnLabel(kx));
			}
			// Starting at -1 lets the first row move to 0 without closing a row; with itemsPerRow
			// 3, rows 0–2 share the first tr and row 3 opens the next.
			int col=-1;
			builder.append("<table><tr>");
			for (int row=0; row<bodyTable.getRowCount();row++) {
				if (++col>=itemsPerRow) {
					col=0;
					builder.append("</tr><tr>");
				}
				builder.append("<td>");

				Object key = fixedColumns.length > 0 ? wrapper.getValueAt(row, wrapper.findColumn(fixedColumns[0])) : bodyTable.getValueAt(row, 0);
				builder.append("<h3 class='table-row-item'>" + ObjectUtil.format(key) + "</h3>");
				builder.append("<table class='zebra'><tbody>");
				for (int i=0; i<bodyTable.getColumnCount(); i++) {
					// Values, the row count and the card key all come from the sorted and filtered
					// view, so each card shows one row as it is on screen.
					Object value = bodyTable.getValueAt(row, i);
					String label = labels.get(i);
					builder.append("<tr><th>"+label+"</th><td>"+ObjectUtil.format(value)+"</td></tr>");

				}
				builder.append("</tbody></table>");
				builder.append("</td>");
			}
			builder.append("</table>");
		}
		return builder.toString();
	}
	@Override
	public String toString() {
		return getName();
	}
	protected void clearColumns(TableColumnModel cm) {
		// Always removes index 0 until the model is empty, since each removal shifts the remaining
		// columns left.
		while( cm.getColumnCount()>0)
			cm.removeColumn(cm.getColumn(0));
	}
	/**
	 * Index is a view index in the body column model, not a model index.
	 */
	protected TableColumn col(int i) {
		return bodyTable.getColumnModel().getColumn(i);
	}
	protected void computeAutoResizeMode() {
		// When both tables together are wider than Sizes.getFrameWidth(0.9), both get mode 256;
		// otherwise columns are stretched to fill the width.
		if (Sizes.getFrameWidth(0.9)<fixedTable.getPreferredSize().width + bodyTable.getPreferredSize().width) {
			bodyTable.setAutoResizeMode(256);
			fixedTable.setAutoResizeMode(256);
		}
		else {
			bodyTable.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
			fixedTable.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
		}
	}

	protected void createFixedTable() {
		fixedTable = createTable();
		fixedTable.setName("Fixed");
		bodyTable.setName("Body");
		bodyTable.setFont(Styles.Fonts.block);
		fixedTable.setFont(Styles.Fonts.block);
	}


	protected void createHeader(final MigPanel m) {
		export = new EyeButton(ImageUtil.getScaledIcon("export-excel-icon.png",20,20),"Excel Export") {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The same client property is set on every table in createTable.
				bodyTable.putClientProperty("ExcelOutputFormat:", "2003");

				// Without the POI-XSSF jars the export stops after a message dialog.
				if (!HssfTableUtils.isXssfInstalled()) {
					JOptionPane.showMessageDialog(export, "Export to Excel feature is disabled because one or several POI-XSSF dependency jars are missing in the classpath. Please include all the jars from poi release in the classpath and try to run again.");
					return;
				}

				JFileChooser fc = new JFileChooser() {

					@Override
					protected JDialog createDialog(Component parent) throws HeadlessException {
						JDialog dialog = super.createDialog(parent);
						dialog.setTitle("Export to Excel file");
						return dialog;
					}
				};
				int ret = fc.showDialog(export, "Export");
				if (ret == JFileChooser.APPROVE_OPTION) {
					String filename = fc.getSelectedFile().getAbsolutePath();
					excelExport(filename);
				}

			}
		};
		export.setText("Export");
		m.add(quickSearch, new CC().dockWest().pushY().gap("5px", "5px", "5px", "5px"));
		m.add(export, new CC().dockEast().gap("5px", "5px", "5px", "5px"));
	}

	protected SortableTable createTable() {
		// Header tooltips are turned off and only one row can be selected at a time.
		SortableTable t = new SortableTable() {
			@Override
			public String getTableHeaderToolTipText(int column_index) {
				return null;
			}
			@Override
			public String toString() {
				return getName();
			}
		};
		t.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		t.putClientProperty("ExcelOutputFormat:", "2003");
        renderer = new EyeCellRenderer(this);
		t.setDefaultCellRenderer(renderer);
		return t;
	}

	/**
	 * For each column in both tables this sets the header text, drops hidden columns, and sizes
	 * the column from the source's displayed character count.
	 */
	protected void updateDisplayColumns() {
		for(SortableTable  t : getTables()) {

			TableColumnModel cm = t.getColumnModel();

			FontMetrics fontMetrics = t.getFontMetrics(t.getFont());
			// Per-character widths come from three-letter samples: if "MAD" measures 30 pixels,
			// fatChars is 10.
			int fatPixels = fontMetrics.stringWidth("MAD");
			int fatChars = fatPixels/3;

			int thinPixels = fontMetrics.stringWidth("Abc");
			int thinChars = thinPixels/3;

			int minWidth = Sizes.scale(10);
			for (int i = 0; i < cm.getColumnCount(); i++) {
				TableColumn col = cm.getColumn(i);
				String identifier = (String) col.getIdentifier();
				// An identifier such as "Group:Price" gets a two-part header: "Group" in the s2
				// style with the purple colour, followed by "Price".
				if (identifier.contains(":")) {
					int colon = identifier.lastIndexOf(":");
					String left = identifier.substring(0,colon);
					String right = identifier.substring(colon+1).trim();
					String headerValue = "<NOBR>" + Styles.Fonts.s2("<p>" + left + "</p>", "#5E0083") + "</NOBR>" +"<NOBR>" + right + "</NOBR>";
					col.setHeaderValue(headerValue);
				}
				else if (identifier.contains("<")) {
					col.setHeaderValue(identifier.replace("<HTML>", ""));
				}
				if (hiddenColumns !=null && getHiddenColumns().contains(identifier))  {
					t.removeColumn(col);
					// Removing the column shifts the next one into index i, so i is decremented
					// before continuing.
					i--; continue;
				}
				int preferred = source.getDisplayedChars(identifier);
				// Fewer than 16 chars uses the wide width: 8 chars at fatChars 10 gives 80, plus
				// 10 padding gives 90; 20 chars at thinChars 8 gives 170.
				int width = preferred < 16 ? preferred*fatChars : preferred*thinChars;
				width += 10;

				col.setPreferredWidth(width);
				int mi = source.findColumn(identifier);
				EyeType ct = source.getColumnType(mi);
				switch (ct) {
					// Date columns may not shrink below their preferred width; other types may
					// shrink to the scaled minimum.
					case Date: col.setMinWidth(width); break;
					default: col.setMinWidth(minWidth);
				}
				// A label from the source table replaces any header built above.
				String label = source.getTable().getLabel(mi);
				if (label!=null) {
					col.setHeaderValue(label);
				}


				// work using color
				String htmlColor = ColorService.get().getHTMLColor(source.getTable(), mi);
				if (htmlColor!=null) {
					col.setHeaderValue("<font color="+htmlColor+">"+col.getHeaderValue()+"</font>");
				}
				if (col.getHeaderValue() instanceof  String) {
					String s = (String) col.getHeaderValue();
					// Headers containing markup but no "html" tag, such as colour-wrapped ones,
					// are title-cased and prefixed with "<HTML>" so Swing renders them; plain
					// headers starting with "plot_" are left unchanged.
					if (s.contains("<") && !s.toLowerCase().contains("html")) {
						s = StringUtil.convertToTitleCase(s);
						col.setHeaderValue("<HTML>" + s);
					}
					else {
						if (s.startsWith("plot_"))
							continue;
						s = StringUtil.convertToTitleCase(s);
						col.setHeaderValue(s);
					}
				}
			}

		}
		computeAutoResizeMode();
		viewport.setPreferredSize(fixedTable.getPreferredSize());
	}

	/**
	 * Any Throwable from getColumn is treated as "not in this table" and the next table is tried.
	 */
	TableColumn getTableColumn(String identifier) {
		for(SortableTable  t : getTables()) {
			try {
				return t.getColumn(identifier);
			}
			catch (Throwable e) {}
		}
		throw new IllegalArgumentException("Could not find column " + identifier);

	}

	/**
	 * Walks up the parent chain from a component; a selection model is matched to the first table
	 * using it, which is the fixed table once both share one.
	 */
	private SortableTable getEnclosingTable(Object source) {
		if (source instanceof JComponent) {
			Component jc = (Component) source;
			while (jc!=null) {
				if (jc instanceof SortableTable)
					return (SortableTable) jc;
				jc = ((JComponent)jc).getParent();
			}
		}
		else if (source instanceof ListSelectionModel) {
			for (SortableTable t : getTables()) {
				if (t.getSelectionModel()==source)
					return t;
			}
		}
		return null;
	}
	/**
	 * Clears every filter, then adds a TypedFilter for each visible column whose model index is
	 * among the search columns and whose display type is listed in the switch; other types get no
	 * filter.
	 */
	private void updateFilters() {
		IFilterableTableModel filterableModel = quickSearch.getDisplayTableModel();
	    filterableModel.removeAllFilters();
		int[] indices = quickSearch.getActualSearchingColumnIndices();
		assert indices!=null;
		// binarySearch below requires the indices to be sorted.
		Arrays.sort(indices);
		for(SortableTable  t : getTables()) {

			TableColumnModel cm = t.getColumnModel();
			for (int i = 0; i < cm.getColumnCount(); i++) {
				TableColumn col = cm.getColumn(i);
				String identifier = (String) col.getIdentifier();
				int modelIndex = col.getModelIndex();
				if (Arrays.binarySearch(indices, modelIndex)>=0) {

					TypedFilter filter = null;
					final EyeType ct = source.getDisplayType(identifier);
					switch (ct) {
						case Date: filter = new TypedFilter(ct,identifier); break;
						case Coded: filter = new TypedFilter(ct,identifier); break;
						case Boolean: filter = new TypedFilter(ct,identifier); break;
						case Percent: filter = new TypedFilter(ct,identifier); break;
						case Float: filter = new TypedFilter(ct,identifier); break;
						case Long: filter = new TypedFilter(ct,identifier); break;
					}
					if (filter!=null)
						filterableModel.addFilter(modelIndex, filter);

				}
			}
		}

	}

	/**
	 * Turns NaN into an empty cell and HTML-like strings into plain text, and replaces strings
	 * starting with "s-" by the handle of the ticker with that id.
	 */
	public class Exporter extends  HssfTableUtils.DefaultCellValueConverter {
        		@Override
		public Object convert(JTable table, Object value, int row, int column) {
            Object cv = super.convert(table, value, row, column);
            if (cv instanceof Double && ((Double) cv).isNaN())
            	return null;
            else if (cv instanceof String) {
            	String s = (String) cv;
            	if (StringUtils.startsWithIgnoreCase(s, "<html>") || (s.contains("<") && s.contains(">")))
            		cv = HtmlUtil.convertToText(s);
            	else if (StringUtils.startsWith(s, "s-"))
            		cv = TickerService.get().getTickerById(s).toHandle();
            }
            return cv;
        }
        		@Override
		public int getDataFormat(JTable table, Object value, int row, int column) {
            if ((value instanceof Double))
            	return 4;
            return super.getDataFormat(table, value, row, column);
        }
    }



	/**
	 * Sorts null and NaN before every number; values that ObjectUtil.equals treats as equal
	 * compare as 0, so null against 3.0 gives -1.
	 */
	private static final class EyeDoubleComparator implements Comparator<Double> {

        public int compare(Double o1, Double o2) {
           if (ObjectUtil.equals(o1, o2))
        		 return 0;
        	else if (o1==null || o1.isNaN()) return -1;
        	else if (o2==null || o2.isNaN()) return 1;
        	return o1.compareTo(o2);
        }
    }

    /**
     * Formats each value with its column type and hides it unless the current search text occurs
     * in it, ignoring case; the text is read on each call, so filters follow what is typed.
     */
    public final class TypedFilter extends AbstractTableFilter {
	        EyeType type;

	    private final String id;

		public TypedFilter (final EyeType type, String id) {
            this.type = type;
            this.id = id;
        }
        public boolean isValueFiltered(Object value) {
 			String text = quickSearch.getText();
 			String displayString = type.format(value);
 			boolean matches = StringUtils.indexOfIgnoreCase(displayString, text) > -1;

        	return !matches;
        }

        @Override
        public String toString() {
        	return "search:"+id;
        }
    }
    
    /**
     * Delegates entirely to ObjectUtil.compare for every non-float column.
     */
    private final class EyeObjectComparator implements Comparator<Object> {
        public int compare(Object o1, Object o2) {
        	return ObjectUtil.compare(o1, o2);
        }

    }
}
