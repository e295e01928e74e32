package eye.page.stock;

import eye.swing.common.graph.TimeChartView;
import eye.swing.stock.BacktestView;

/** the chart of a backtest's returns */
public class BackChartView extends TimeChartView {

    /** builds the html report of the backtest shown by the chart */
    public static class ReportSlave {
        public String updateReport(String html) {
            throw new UnsupportedOperationException("BackChartView.ReportSlave.updateReport");
        }
    }

    public BacktestView backtest;
    public ReportSlave reportSlave = new ReportSlave();

    public void setOutOfDate(boolean outOfDate) {
        if (getDock() != null)
            getDock().setOutOfDate(outOfDate);
    }
}
