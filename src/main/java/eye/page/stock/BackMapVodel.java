package eye.page.stock;

import eye.vodel.common.TickerMapVodel;

import java.util.Date;

/**
 * The trades of a backtest. Only the positions held at the end of the backtest chart's range are
 * shown: trades whose Start_Date is not after it and whose End_Date, if any, is after it.
 */
public class BackMapVodel extends TickerMapVodel {

    public final BacktestVodel backtest;

    public BackMapVodel(String name, BacktestVodel backtest) {
        super(name);
        // its slaves are "Backtest Table"... (BacktestView), apart from the results' docks
        setLabel("Backtest");
        this.backtest = backtest;
        // The end date is read on every call, so moving the chart's range changes the rows shown
        // without rebuilding the table.
        getSource().setRowFilter((table, row) -> {
            Date at = backtest.chart.range.getEndDate();
            if (at == null || !table.containsColumn("Start_Date"))
                return true;
            Date begin = table.getDate(row, "Start_Date");
            Date end = table.containsColumn("End_Date") ? table.getDate(row, "End_Date") : null;
            // A null Start_Date counts as already open and a null End_Date as still held. A trade
            // ending exactly at the end date is left out.
            return (begin == null || !begin.after(at)) && (end == null || end.after(at));
        });
    }
}
