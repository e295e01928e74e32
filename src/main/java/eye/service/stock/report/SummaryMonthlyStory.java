package eye.service.stock.report;

import eye.util.collection.ArrayUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.math3.stat.StatUtils;

/** Statistics of the monthly returns: the cumulative values at each month's last day. */
public class SummaryMonthlyStory extends DailyStory {

  /** average monthly return times 12, in percent */
  public double getAverage() {
    return StatUtils.mean(getMonthly(STRATEGY)) * 12;
  }

  @Override
  public double getBeta() {
    return TimeSeriesUtil.beta(getMonthly(STRATEGY), getMonthly(BENCHMARK));
  }

  /** the mean of the worst 5% of monthly returns, as a positive loss */
  public double getCvar() {
    // The second value cvar returns is the one used.
    return TimeSeriesUtil.cvar(getMonthly(STRATEGY))[1];
  }

  /** percent of months in which the strategy beat the benchmark */
  public double getPercentBeat() {
    double[] s = getMonthly(STRATEGY), b = getMonthly(BENCHMARK);
    int beat = 0;
    for (int i = 0; i < s.length; i++)
      if (s[i] > b[i])
        beat++;
    // A month with equal returns does not count as beaten.
    return 100.0 * beat / s.length;
  }

  public double getStd() {
    return TimeSeriesUtil.std(getMonthly(STRATEGY));
  }

  /** percent returns from month end to month end, starting at the first value */
  protected double[] getMonthly(int col) {
    double[] values = getColumn(col);
    ArrayList<Date> dates = getDates();
    ArrayList<Double> ends = new ArrayList<>();
    // The first value is the starting point, so the first change runs from it to the first month
    // end.
    ends.add(values[0]);
    for (int i = 1; i < values.length; i++) {
      // A row is a month end when it is the last row or the next row falls in another month.
      boolean last = i == values.length - 1 || month(dates.get(i)) != month(dates.get(i + 1));
      if (last)
        ends.add(values[i]);
    }
    return toChanges(ArrayUtil.toDoubleArray(ends));
  }

  private static int month(Date date) {
    Calendar c = Calendar.getInstance();
    c.setTime(date);
    // Months counted from year 0, so the same month of adjacent years differs by 12.
    return c.get(Calendar.YEAR) * 12 + c.get(Calendar.MONTH);
  }
}
