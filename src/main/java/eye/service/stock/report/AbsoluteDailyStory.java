package eye.service.stock.report;

/** Statistics of the strategy's own daily series. */
public class AbsoluteDailyStory extends DailyStory {

  /** the largest percent fall from a peak, or 0 if the series never falls */
  public double getDrawdown() {
    // Only the strategy column is used, not the benchmark.
    PeriodScore drawdown = TimeSeriesUtil.calcMaxDrawDown(getDates(), getColumn(STRATEGY));
    return drawdown == null ? 0 : drawdown.score;
  }
}
