package eye.service.stock.report;

import eye.util.charactoristic.GeoRange;

import java.util.Date;

/** Finance conversions on growth factors (1.05 is a 5% gain). */
public final class FinanceUtil {
  private static final double YEAR_MILLIS = 365.25 * 24 * 60 * 60 * 1000;

  private FinanceUtil() {
  }

  /** the growth factor over the period, scaled to one year */
  @GeoRange
  public static double adjustToAnnual(Date start, Date end, @GeoRange double growth) {
    return Math.pow(growth, YEAR_MILLIS / (end.getTime() - start.getTime()));
  }

  /** the risk free (treasury) growth factor over the period */
  @GeoRange
  public static double calcInterest(Date start, Date end) {
    throw new UnsupportedOperationException("FinanceUtil.calcInterest");
  }

  public static double convertGeoToPercent(@GeoRange double growth) {
    return (growth - 1) * 100;
  }

  /** makes sure the treasury rates calcInterest needs are loaded */
  public static void ensureTreasury() {
    throw new UnsupportedOperationException("FinanceUtil.ensureTreasury");
  }
}
