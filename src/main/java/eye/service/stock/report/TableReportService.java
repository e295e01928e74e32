package eye.service.stock.report;

import eye.service.EyeService;
import eye.service.ServiceUtil;

/** Holds the stories of the backtest report that is currently shown. */
public class TableReportService extends EyeService {
  public DailyStory returnSeries;
  public SummaryMonthlyStory timeReportSummaryStory;

  /**
   * The shared instance, looked up through ServiceUtil on each call rather than held in a static
   * field.
   */
  public static TableReportService get() {
    return ServiceUtil.reqService(TableReportService.class);
  }

  @Override
  protected void init() {
  }
}
