/*
 * Draws a backtest's returns and builds an HTML statistics report for the rows currently shown.
 * ReportSlave creates new daily, monthly summary and absolute daily stories over the chart's
 * TimeTableModel, stores the first two in the shared TableReportService, and lays out their
 * figures as table rows under the caller's header.
 */
package eye.page.stock;

import eye.client.yaml.TimeTableModel;
import eye.data.stock.StockData;
import eye.service.stock.report.AbsoluteDailyStory;
import eye.service.stock.report.DailyStory;
import eye.service.stock.report.SummaryMonthlyStory;
import eye.service.stock.report.TableReportService;
import eye.swing.common.graph.TimeChartView;
import eye.swing.stock.BacktestView;
import eye.util.DateUtil;
import eye.util.NumberUtil;

/** the chart of a backtest's returns */
public class BackChartView extends TimeChartView {

    /**
     * Builds the html report of the backtest over the chart's current range: the given header,
     * then the statistics of that range, whose stories it leaves in the TableReportService.
     */
    public class ReportSlave {
        public String updateReport(String html) {
            TimeTableModel source = vodel.getSource();
            TableReportService reports = TableReportService.get();
            reports.returnSeries = new DailyStory();
            reports.returnSeries.setSource(source);
            reports.timeReportSummaryStory = new SummaryMonthlyStory();
            reports.timeReportSummaryStory.setSource(source);
            AbsoluteDailyStory absolute = new AbsoluteDailyStory();
            absolute.setSource(source);
            StringBuilder b = new StringBuilder("<html><head><title>");
            // The title is the date span of the rows shown, so after setRange it covers only that
            // range.
            b.append(DateUtil.format(source.getFirstDate(), source.getLastDate()));
            b.append("</title><style>").append(StockData.getResource("export.css")).append("</style></head><body>");
            b.append(html).append("<table class='data-table'>");
            // Columns 1 and 2 are the two series being compared, and their column names label the
            // return rows.
            row(b, source.getColumnName(1) + " return", NumberUtil.formatAsPercent(change(source, 1)));
            row(b, source.getColumnName(2) + " return", NumberUtil.formatAsPercent(change(source, 2)));
            row(b, "Alpha (annual)", NumberUtil.formatAsPercent(reports.returnSeries.getAlpha()));
            row(b, "Beta", NumberUtil.formatDecimal(reports.returnSeries.getBeta(), 2));
            row(b, "Win%", NumberUtil.formatAsPercent(reports.timeReportSummaryStory.getPercentBeat()));
            row(b, "Monthly standard deviation", NumberUtil.formatAsPercent(reports.timeReportSummaryStory.getStd()));
            row(b, "Max drawdown", NumberUtil.formatAsPercent(absolute.getDrawdown()));
            return b.append("</table></body></html>").toString();
        }

        /** percent change of the cumulative percent column over the rows shown */
        private double change(TimeTableModel source, int col) {
            // The columns hold cumulative percents, so the growth factors are divided: a first
            // value of 10 and a last value of 32 give 132/110 = 1.2, which is a 20 percent change.
            return ((100 + source.getLastValue(col)) / (100 + source.getDoubleAt(0, col)) - 1) * 100;
        }

        private void row(StringBuilder b, String label, String value) {
            b.append("<tr><th>").append(label).append("</th><td>").append(value).append("</td></tr>");
        }
    }

    public BacktestView backtest;
    public ReportSlave reportSlave = new ReportSlave();

    public void setOutOfDate(boolean outOfDate) {
        // Only a chart placed in a dock shows the out of date state; without a dock the call does
        // nothing.
        if (getDock() != null)
            getDock().setOutOfDate(outOfDate);
    }
}
