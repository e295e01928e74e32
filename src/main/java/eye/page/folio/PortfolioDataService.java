/*
 * Acts as the data service of the portfolio page and is reached through Env. load marks the
 * service ready and then lazily runs an init task that loads the user's own portfolio. In
 * professor mode that task instead sends a browse request carrying the requested id and date
 * window. Order changes go through eager actions, and deleting an order also checks the simulated
 * brokerage and reloads the page. init sets the request root to "PortfolioWorld/".
 */
package eye.page.folio;

import eye.page.stock.EditorDataService;
import eye.service.EyeService;
import eye.service.ServiceEnv;
import eye.service.integration.SimBrokerageService;
import eye.service.stock.OrderService;
import eye.service.stock.StockOrder;
import eye.transfer.HttpConnectionService;
import eye.util.NumberUtil;
import eye.vodel.page.Env;

import java.util.List;
import java.util.Map;

public class PortfolioDataService extends EditorDataService<PortfolioPage> {

  public static PortfolioDataService get() {
    return (PortfolioDataService) Env.getDataService();
  }

  @Override
  public void addLocks() {
    super.addLocks();
    // Adds a lock with the same name as the saveGrade action submitted below.
    new EyeService.MyLock("saveGrade");
  }

  public void checkForPortfolioReload() {
    final PortfolioPage page = getPage();
    // The simulated brokerage is told which record is current before the whole page reloads.
    SimBrokerageService.checkIfReloadIsNeeded(page.getRecordId());
    Env.getPage().reload();
  }

  public void deleteOrder(long orderId) {
    doEagerAction("deleteOrder", "orderId", orderId);
    checkForPortfolioReload();
  }

  public void load() {
    ready();
    runLazy("init", new Runnable() {
      @Override
      public void run() {
        watch.report("start-load");
        final PortfolioPage page = getPage();
        // The default task loads the portfolio with no parameters.
        Runnable runner = () -> PortfolioDataService.this.doLoad("loadPortfolio",
            null);
        // In professor mode the default task is replaced by a browse request for the requested
        // portfolio and dates.
        if (page.professor) {
          final Map<String, String> params = HttpConnectionService.createParams("id", page.requestedPort,
              "startDate", page.requestedStart,
              "endDate", page.requestedEnd);
          runner = () -> PortfolioDataService.this.doLoad("browsePortfolio", params);
        }
        runner.run();
      }
    });
  }

  public void saveGrade(Double grade) {

    // On success the callback reports the page label together with the grade formatted as a
    // percent.
    submitAction("saveGrade", null,
        HttpConnectionService.createParams("portId", Env.getPage().getRecordId(), "grade", grade),
        () -> ServiceEnv.report("<HTML>Saved Grade for <b>" + Env.getPage().getLabel() + "</b>:"
            + NumberUtil.formatAsPercent(grade)));
  }

  public void updateOrder(List<StockOrder> orders) {
    // The orders are converted into one record by OrderService and sent in a single updateOrders
    // action; unlike deleteOrder, no reload follows.
    doEagerAction("updateOrders", OrderService.get().toRecord(orders), null);
  }


  @Override
  protected void init() {
    super.init();
    root = "PortfolioWorld/";
  }
}
