package eye.service.stock.report;

import java.util.Date;

/** A score over a period, e.g. a drawdown and its peak and trough dates. */
public class PeriodScore {
  public final double score;
  public final Date start, end;

  /**
   * For a drawdown, start is the peak and end the trough.
   */
  public PeriodScore(double score, Date start, Date end) {
    this.score = score;
    this.start = start;
    this.end = end;
  }
}
