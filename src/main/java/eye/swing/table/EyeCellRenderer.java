/*
 * Renders cells of an EyeTableWidget's tables: the column's display type from the widget's source
 * formats each value. Negative numbers and false booleans are shown in red, rows alternate
 * backgrounds, and columns ending in "grade" are highlighted. Text that overflows its cell is
 * shortened, and a truncated copy goes into the tooltip. With no fixed columns, HTML cells raise
 * their row's height in every table of the widget; otherwise overflowing HTML collapses to cached
 * plain text. Columns with their own renderer are delegated to it, and failures render as a label
 * showing the exception message.
 */
package eye.swing.table;

import com.google.common.collect.MapMaker;
import com.jidesoft.grid.SortableTable;

import eye.service.stock.TickerService;
import eye.swing.ColorService;
import eye.swing.EyeButton;
import eye.swing.Sizes;
import eye.swing.Styles;
import eye.transfer.EyeType;
import eye.util.HtmlUtil;
import eye.util.Interupt;
import eye.util.StringUtil;
import eye.util.logging.Log;

import java.awt.Color;
import java.awt.Component;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

import org.jsoup.Jsoup;

public class EyeCellRenderer extends DefaultTableCellRenderer {

	/**
	 * Caches plain text derived from HTML, keyed by the HTML string; Guava weak keys compare by
	 * identity, so a hit needs the same String instance.
	 */
	private Map<Object, String> formattedValues = new MapMaker().weakKeys().makeMap();
	private final EyeTableWidget widget;
	public EyeButton linkButton;
	private boolean adjustRowHeights = false;

	public EyeCellRenderer(EyeTableWidget eyeTableWidget) {
		widget = eyeTableWidget;
		assert widget != null;
		setVerticalTextPosition(SwingConstants.TOP);
		setVerticalAlignment(SwingConstants.TOP);
		// Row heights are adjusted only when the widget has no fixed columns.
		adjustRowHeights = widget.fixedColumns == null || widget.fixedColumns.length == 0;
	}

	public void formatCell(EyeType type, JLabel comp, Object value, int height, int width, boolean selected) {
		String output = type.format(value);
		// Markup-looking text without the <HTML> prefix gets a header sized to the column width
		// minus 4.
		if (output.contains("<") && output.contains(">") && !output.startsWith("<HTML>")) {
			String header = getHtmlHeader(width);
			output = header + output;
		}
		
		comp.setText(output);
		comp.setToolTipText(null);
		// Shortening and a tooltip happen only when the preferred size exceeds the row height or
		// the column width.
		if (comp.getPreferredSize().getHeight() > height || comp.getPreferredSize().getWidth() > width) {

			boolean isHTML = output.startsWith("<HTML>");
			if (isHTML) {
				// setText acts on this renderer, which is the same label the superclass returned
				// as comp.
				setText(formatText(output));
			}

			String newToolTip = isHTML ? output : getHtmlHeader(width) + output;

			// The tooltip is cut at the index that HtmlUtil.indexOfCutPoint returns for the 600 to
			// 1000 range, or at 1000 when it returns -1.
			int id = HtmlUtil.indexOfCutPoint(output, 600, 1000);
			int cutoff = id == -1 ? 1000 : id;
			comp.setToolTipText(StringUtil.cutOff(newToolTip, cutoff));
		}
	}

	// Shortens HTML text that does not fit into its cell.
	private String formatText(String text) {
		int max = 800;
		// A <hr> found at index 130 or later but below 800 ends the text there; for example, an
		// <hr> at 300 keeps the first 300 characters.
		int cutoff = text.indexOf("<hr>", 130);
		if (isCutPoint(cutoff)) {
			return text.substring(0, cutoff);
		}

		if(adjustRowHeights) {
			int center = 600;			
			cutoff = HtmlUtil.indexOfCutPoint(text, 400, max);
			if (cutoff == -1) {
				cutoff = center;
			}
		
			return StringUtil.cutOff(text, cutoff);
		}else {
		// In the fixed-columns case the HTML is reduced to plain text capped by cutOff at 100, and
		// the result is cached.
		String 	plainText = formattedValues.get(text);
		if(plainText == null) {
			 plainText = Jsoup.parse(text).text();
			 plainText = StringUtil.cutOff(plainText, 100);
			 formattedValues.put(text, plainText);					
		}
		return plainText;		
		}
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {
		assert table.isShowing();

		try {
			TableColumn col = table.getColumnModel().getColumn(column);
			// A column-specific renderer takes over completely, so none of the coloring below
			// applies to that column.
			if (col.getCellRenderer() != null && col.getCellRenderer() != this) {
				return col.getCellRenderer().getTableCellRendererComponent(table, value, isSelected, hasFocus, row,
						column);
			}

			String name = (String) col.getIdentifier();
			if (widget == null) {
				throw new Interupt("widget is missing in action");
			}
			if (widget.source == null) {
				throw new Interupt("source is missing in action");
			}
			EyeType type = widget.source.getDisplayType(name);

			if (name.equals("ticker-id") && value != null) {
				// The ticker id is replaced by the ticker object before formatting.
				value = TickerService.get().getTickerById((String) value);
			}

			boolean redColored = false;
			if (type.isNumeric()) {
				// Numeric types are assumed to hold a Number; a failed cast falls to the catch
				// block below.
				redColored = (value != null && ((Number) value).floatValue() < 0);
			}

			if (type == EyeType.Boolean) {
				redColored = (value != null && !((Boolean) value));
			}

			JLabel comp = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

			// Colors are set only for unselected cells, because selected cells are recolored after
			// formatting.
			if (!isSelected) {
				comp.setBackground(ColorService.tableRows.genEvenOdd(row));
				if (redColored) {
					comp.setForeground(ColorService.redText);
				} else {
					comp.setForeground(Color.black);
				}

				if (name.endsWith("grade")) { 
					comp.setFont(Styles.Fonts.block);
					comp.setBackground(ColorService.highlightedTableRows.genEvenOdd(row + 1));
				}
			}

			formatCell(type, comp, value, table.getRowHeight(row), col.getWidth(), isSelected);

			// Rows only grow here, and every table of the widget gets the same height for that
			// row.
			if (adjustRowHeights && comp.getText().startsWith("<HTML>")) {
				int height = (int) comp.getPreferredSize().getHeight();
				if (table.getRowHeight(row) < height) {
					for (SortableTable t : widget.getTables()) {
						t.setRowHeight(row, height);
					}
				}
			}

			if (isSelected) {
				comp.setBackground(ColorService.selected);
				comp.setForeground(ColorService.almostWhite);
			}

			return comp;

		} catch (Exception e) {
			// Interupt failures show their message in the cell without logging.
			if (!(e instanceof Interupt)) {
				Log.warning("Bad hack because we are swapping data out of our table rather then creating a new table model", e);
			}
			return new JLabel(e.getMessage());
		}
	}

	public boolean onAction(int row, int col) {
		return false;
	}

	/**
	 * Valid cut points are indexes 0 to 799; -1 means not found.
	 */
	protected boolean isCutPoint(int i) {
		return i > -1 && i < 800;
	}

	private String getHtmlHeader(int width) {
		return Sizes.getTableHTMLHeader(width - 4);
	}

}
