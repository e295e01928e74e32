package eye.page.stock;

import eye.vodel.common.TickerMapVodel;

import java.util.Date;

/**
 * The trades of a backtest. Only the positions held at the end of the backtest chart's range are
 * shown: rows whose BeginDate is not after it and whose EndDate, if any, is after it.
 */
public class BackMapVodel extends TickerMapVodel {

    public final BacktestVodel backtest;

    public BackMapVodel(String name, BacktestVodel backtest) {
        super(name);
        this.backtest = backtest;
        getSource().setRowFilter((table, row) -> {
            Date at = backtest.chart.range.getEndDate();
            if (at == null || !table.containsColumn("BeginDate"))
                return true;
            Date begin = table.getDate(row, "BeginDate");
            Date end = table.containsColumn("EndDate") ? table.getDate(row, "EndDate") : null;
            return (begin == null || !begin.after(at)) && (end == null || end.after(at));
        });
    }
}
