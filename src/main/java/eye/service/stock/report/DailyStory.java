package eye.service.stock.report;

import eye.client.yaml.TimeTableModel;
import eye.util.DateUtil;
import eye.util.NumberUtil;

import java.util.ArrayList;
import java.util.Date;

/**
 * Statistics of a backtest's daily series. The source's column 0 holds the dates, column 1 the
 * strategy's and column 2 the benchmark's cumulative percent return.
 */
public class DailyStory {
  protected static final int STRATEGY = 1, BENCHMARK = 2;
  protected TimeTableModel source;

  /** daily alpha against the benchmark, annualized, in percent */
  public double getAlpha() {
    ArrayList<Date> dates = getDates();
    double[] s = getColumn(STRATEGY), b = getColumn(BENCHMARK);
    // The period runs from the first to the last date, and each column's growth covers all of it;
    // needs at least one row.
    return TimeSeriesUtil.alpha(getBeta(), dates.get(0), dates.get(dates.size() - 1), growth(s), growth(b));
  }

  public double getBeta() {
    return TimeSeriesUtil.beta(toChanges(getColumn(STRATEGY)), toChanges(getColumn(BENCHMARK)));
  }

  public void setSource(TimeTableModel source) {
    this.source = source;
  }

  protected double[] getColumn(int col) {
    // One value per row of the source.
    double[] values = new double[source.getRowCount()];
    for (int i = 0; i < values.length; i++)
      values[i] = NumberUtil.toDouble(source.getValueAt(i, col));
    return values;
  }

  protected ArrayList<Date> getDates() {
    ArrayList<Date> dates = new ArrayList<>();
    for (int i = 0; i < source.getRowCount(); i++)
      dates.add(DateUtil.toDate(source.getValueAt(i, 0)));
    return dates;
  }

  /** growth factor from the first to the last cumulative percent value */
  protected static double growth(double[] cumulative) {
    // The +100 turns percents into levels, e.g. 0 then 21 gives 121 / 100 = 1.21.
    return (100 + cumulative[cumulative.length - 1]) / (100 + cumulative[0]);
  }

  /** percent change between consecutive cumulative percent values */
  protected static double[] toChanges(double[] cumulative) {
    // n values give n-1 changes; max keeps an empty column from making a negative size.
    double[] changes = new double[Math.max(cumulative.length - 1, 0)];
    for (int i = 0; i < changes.length; i++)
      changes[i] = ((100 + cumulative[i + 1]) / (100 + cumulative[i]) - 1) * 100;
    return changes;
  }
}
