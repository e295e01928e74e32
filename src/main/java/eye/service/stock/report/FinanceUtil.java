package eye.service.stock.report;

import eye.transfer.EyeTable;
import eye.transfer.FetchService;
import eye.util.charactoristic.GeoRange;

import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

/** Finance conversions on growth factors (1.05 is a 5% gain). */
public final class FinanceUtil {
  /**
   * An average year counting leap years, in milliseconds.
   */
  private static final double YEAR_MILLIS = 365.25 * 24 * 60 * 60 * 1000;
  /** the treasury yield (annual percent) from each date on, until the next date */
  private static TreeMap<Date, Double> treasury;

  private FinanceUtil() {
  }

  /** the growth factor over the period, scaled to one year */
  @GeoRange
  public static double adjustToAnnual(Date start, Date end, @GeoRange double growth) {
    // e.g. 1.21 over two years gives 1.1 a year; end must be after start.
    return Math.pow(growth, YEAR_MILLIS / (end.getTime() - start.getTime()));
  }

  /** the risk free (treasury) growth factor over the period */
  @GeoRange
  public static double calcInterest(Date start, Date end) {
    ensureTreasury();
    double growth = 1;
    // each yield compounds over the part of the period it applies to; the first also applies before its date
    for (Date from = start; from.before(end);) {
      // floorEntry gives the yield in force at from; before the first date the first yield is
      // used.
      Map.Entry<Date, Double> rate = treasury.floorEntry(from);
      if (rate == null)
        rate = treasury.firstEntry();
      Date next = treasury.higherKey(from);
      // Stops at the next rate change or at end, whichever comes first.
      Date to = next == null || next.after(end) ? end : next;
      // e.g. 4% for half a year gives 1.04^0.5, about 1.0198.
      growth *= Math.pow(1 + rate.getValue() / 100, (to.getTime() - from.getTime()) / YEAR_MILLIS);
      from = to;
    }
    return growth;
  }

  public static double convertGeoToPercent(@GeoRange double growth) {
    return (growth - 1) * 100;
  }

  /** makes sure the treasury rates calcInterest needs are loaded */
  public static synchronized void ensureTreasury() {
    if (treasury == null) {
      String url = System.getProperty("download.url", "http://download.example/") + "treasury_yields.yaml.txt";
      // Cached for the day; the record must hold a treasury table with Date and Yield columns.
      EyeTable table = (EyeTable) FetchService.get().getRecordCachedToday(url, 100).require("treasury");
      TreeMap<Date, Double> yields = new TreeMap<>();
      for (int i = 0; i < table.getRowCount(); i++)
        yields.put(table.getDate(i, "Date"), table.getDoubleAt(i, "Yield"));
      // Assigned only once fully built, so treasury is never seen half filled.
      treasury = yields;
    }
  }
}
