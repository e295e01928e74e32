/*
 * Builds a trade-summary report over a table of positions, where each row carries Start_Date and
 * End_Date as epoch milliseconds and a score. The table, tickers, scores and result are inherited
 * from the parent story. emitReport writes the column names, the mean, median and standard
 * deviation rows, the average holding period, the average number held, the share of positions
 * above zero and above the benchmark, and finally the best and worst position. appendReport
 * instead loads a model and adds only the two holding rows to a caller's table. Backtest bounds
 * come from Env, and the benchmark comes from the returns table given at construction.
 */
package eye.service.stock.report;

import eye.client.yaml.TimeTableModel;
import eye.swing.Styles;
import eye.transfer.EyeTable;
import eye.transfer.EyeTableModel;
import eye.util.DateUtil;
import eye.util.NumberUtil;
import eye.util.ObjectUtil;
import eye.vodel.common.DateVodel;
import eye.vodel.page.Env;

import java.util.Date;

import org.apache.commons.math3.stat.descriptive.moment.Mean;
import org.apache.commons.math3.stat.descriptive.moment.StandardDeviation;
import org.apache.commons.math3.stat.descriptive.rank.Median;

public class TickerSummaryStory extends TickerTableStory {
  /**
   * Benchmark time series; its filter and table seed a separate model for each benchmark
   * comparison.
   */
  private TimeTableModel returns;

  public TickerSummaryStory(TimeTableModel returns) {
    this.returns = returns;
  }

  public void appendReport(EyeTableModel model, EyeTable table) {
    // Runs before the calculations below, which all read the position table.
    setData(model, null);
    table.addShortRow("<b>Average Holding Period</b>", calcAverageHeld());
    table.addShortRow("<b>Average Number of Positions </b>",
        NumberUtil.formatDecimal(calcAveragePositionsHeld()));
  }

  /**
   * Sums every position's open time and divides by the backtest span, giving the time-weighted
   * count of positions held at once; e.g. two positions of 30 days each in a 60-day backtest give
   * 60/60 = 1.
   */
  public double calcAveragePositionsHeld() {

    int columnStart = table.findColumn("Start_Date");
    int columnEnd = table.findColumn("End_Date");
    double numberHeld = 0;
    double backtestMillis = getBacktestEnd() - getBacktestBegin();
    for (int rr = 0; rr < table.getRowCount(); rr++) {
      Long start = (Long) table.getValueAt(rr, columnStart);
      Long end = (Long) table.getValueAt(rr, columnEnd);
      double length = end - start;
      numberHeld += length;
    }
    // Math.round yields a whole number, so 1.6 concurrent positions report as 2.
    return Math.round(numberHeld / backtestMillis);
  }

  /**
   * Percent of positions whose score beats the benchmark's value over that position's own holding
   * span.
   */
  public int calcPercentAboveBench() {
    int columnStart = table.findColumn("Start_Date");
    int columnEnd = table.findColumn("End_Date");
    // The denominator is the number of tickers, not the number of table rows counted in the loop.
    double length = tickers.length;
    double countAbove = 0;
    // The range is set on this separate model rather than on the returns field itself.
    TimeTableModel model = new TimeTableModel();
    model.setFilter(returns.getFilter());
    model.setTableData(returns.getTable());
    for (int rr = 0; rr < table.getRowCount(); rr++) {
      Date start = new Date((Long) table.getValueAt(rr, columnStart));
      Date end = new Date((Long) table.getValueAt(rr, columnEnd));
      double score = (Double) table.getValueAt(rr, "score");
      model.setRange(start, end, true);
      // Column 2 of the benchmark model, read as its last value inside the range just set.
      double benchReturn = model.getLastValue(2);
      if (benchReturn < score)
        countAbove++;
    }
    return (int) Math.round(countAbove / length * 100);
  }

  /**
   * Percent of rows with a strictly positive score; a score of exactly 0 is not counted.
   */
  public int calcPercentAboveZero() {
    double length = 0;
    double countAbove = 0;
    for (int rr = 0; rr < table.getRowCount(); rr++) {
      double score = (Double) table.getValueAt(rr, "score");
      length++;
      if (score > 0)
        countAbove++;
    }
    // With no rows this is 0/0, which is NaN, and Math.round of NaN gives 0.
    return (int) Math.round(countAbove / length * 100);
  }

  /**
   * Backtest start as epoch milliseconds, read from the Env entry named backtestBegin.
   */
  public double getBacktestBegin() {
    return ((DateVodel) Env.require("backtestBegin")).getValue().getTime();
  }

  public double getBacktestEnd() {
    return ((DateVodel) Env.require("backtestEnd")).getValue().getTime();
  }

  /**
   * Mean open time per position, in whole days; e.g. positions held 10 and 21 days give 15.5,
   * which the int cast truncates to 15.
   */
  protected String calcAverageHeld() {
    int columnStart = table.findColumn("Start_Date");
    int columnEnd = table.findColumn("End_Date");
    double totalMillisHeld = 0;
    for (int rr = 0; rr < table.getRowCount(); rr++) {
      Long start = (Long) table.getValueAt(rr, columnStart);
      Long end = (Long) table.getValueAt(rr, columnEnd);
      double millisOpen = end - start;
      totalMillisHeld += millisOpen;
    }
    // milliseconds held, averaged per position, converted to days
    return DateUtil.formatPeriod((int) (totalMillisHeld / table.getRowCount() / (1000 * 60 * 60 * 24)));
  }

  /**
   * Formats a position as symbol(score%); a row with no ticker falls back to the value in column 0
   * of that row.
   */
  protected String emitPos(int row) {
    if (tickers[row] == null)
      return "missing(" + table.getValueAt(row, 0) + ")";

    assert tickers != null;
    assert tickers[row] != null : "No index " + row + " length is " + tickers.length;
    assert scores != null;
    return tickers[row].getSymbol() + "("
        + NumberUtil.formatAsPercent(scores[row]) + ")";
  }

  @Override
  protected void emitReport() {
    result.addColumnNames("Trade Summary", "Results");
    emitSummary();
    result.addRow("<b>Average Holding Period </b>", calcAverageHeld());
    result.addRow("<b>Average Number Held</b>",
        NumberUtil.formatDecimal(calcAveragePositionsHeld()));
    result.addShortRow("<b>Above 0 </b>", NumberUtil.formatDecimal(calcPercentAboveZero()) + "%");
    result.addShortRow("<b> Above benchmark </b>",
        NumberUtil.formatDecimal(calcPercentAboveBench()) + "%");
    calcBestWorst();
  }

  @Override
  protected void emitSummary() {
    emitSummaryRow("<b>Average</b> "
        + Styles.Fonts.emitHtml(12, "<br>across positions"), new Mean());
    emitSummaryRow("<b>Median</b>" + Styles.Fonts.emitHtml(12, "<br>across positions"), new Median());
    emitSummaryRow("<b>Standard Deviation</b>", new StandardDeviation());
  }

  private void calcBestWorst() {
    // With no positions, a single No Results row replaces the best and worst rows.
    if (table.getRowCount() == 0) {
      result.addRow("<b>No Results</b>", "");
      return;
    }
    int indexBest = 0, indexWorst = 0;
    double max = -Double.MAX_VALUE;
    double min = Double.MAX_VALUE;
    // Strict comparisons keep the earliest row when several scores tie for best or worst.
    for (int rr = 0; rr < table.getRowCount(); rr++) {
      double score = scores[rr];
      if (score > max) {
        max = score;
        indexBest = rr;
      }
      if (score < min) {
        indexWorst = rr;
        min = score;
      }
    }
    result.addRow("<b>Worst Position</b>", ObjectUtil.format(emitPos(indexWorst)));
    result.addRow("<b>Best Position</b>", ObjectUtil.format(emitPos(indexBest)));
  }

}
