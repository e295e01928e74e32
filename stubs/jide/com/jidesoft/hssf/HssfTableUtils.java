package com.jidesoft.hssf;

import com.jidesoft.swing.StringConverter;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JTable;
import javax.swing.table.TableColumn;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

/** Stands in for the commercial JIDE class of that name: writes a JTable to an Excel 97 (.xls) sheet with POI HSSF. */
public final class HssfTableUtils {
    private HssfTableUtils() {
    }

    /** true when the POI classes that export needs can be loaded */
    public static boolean isXssfInstalled() {
        try {
            Class.forName("org.apache.poi.hssf.usermodel.HSSFWorkbook");
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }

    /**
     * Writes rowCount rows and columnCount columns of the table, from (row, column) on, into a new
     * workbook of one sheet. With header, the first sheet row holds the column headers: the column
     * identifiers passed through headerConverter, or the header values when it is null.
     */
    public static void export(JTable table, OutputStream out, int row, int column, int rowCount, int columnCount,
            String sheetName, boolean header, DefaultCellValueConverter converter, StringConverter headerConverter)
            throws IOException {
        try (HSSFWorkbook book = new HSSFWorkbook()) {
            HSSFSheet sheet = book.createSheet(sheetName);
            int r = 0;
            if (header) {
                HSSFRow line = sheet.createRow(r++);
                for (int c = 0; c < columnCount; c++) {
                    TableColumn tc = table.getColumnModel().getColumn(column + c);
                    line.createCell(c).setCellValue(headerConverter != null
                            ? headerConverter.convert(String.valueOf(tc.getIdentifier()))
                            : String.valueOf(tc.getHeaderValue()));
                }
            }
            Map<Integer, HSSFCellStyle> styles = new HashMap<>();
            for (int i = row; i < row + rowCount; i++) {
                HSSFRow line = sheet.createRow(r++);
                for (int c = 0; c < columnCount; c++) {
                    Object raw = table.getValueAt(i, column + c);
                    Object value = converter.convert(table, raw, i, column + c);
                    if (value == null)
                        continue;
                    HSSFCell cell = line.createCell(c);
                    int format = converter.getDataFormat(table, raw, i, column + c);
                    if (format > 0)
                        cell.setCellStyle(styles.computeIfAbsent(format, f -> {
                            HSSFCellStyle s = book.createCellStyle();
                            s.setDataFormat(f.shortValue());
                            return s;
                        }));
                    if (value instanceof Number)
                        cell.setCellValue(((Number) value).doubleValue());
                    else if (value instanceof Boolean)
                        cell.setCellValue((Boolean) value);
                    else if (value instanceof Date)
                        cell.setCellValue((Date) value);
                    else if (value instanceof Calendar)
                        cell.setCellValue((Calendar) value);
                    else
                        cell.setCellValue(value.toString());
                }
            }
            book.write(out);
        }
    }

    /** Turns table values into values a cell can hold, and picks their built-in Excel data format. */
    public static class DefaultCellValueConverter {
        /** numbers, booleans, dates and null are kept, anything else becomes its text */
        public Object convert(JTable table, Object value, int row, int column) {
            if (value == null || value instanceof Number || value instanceof Boolean || value instanceof Date
                    || value instanceof Calendar)
                return value;
            return value.toString();
        }

        /** index of a built-in format (HSSFDataFormat): "m/d/yy" (14) for dates, else General (0) */
        public int getDataFormat(JTable table, Object value, int row, int column) {
            return value instanceof Date || value instanceof Calendar ? 14 : 0;
        }
    }
}
