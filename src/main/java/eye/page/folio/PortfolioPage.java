/*
 * Shows one portfolio's holdings and installs PortfolioDataService in conf. loadData either
 * replays record data it already holds or asks the service to load. When the record arrives,
 * onLoadRecord clears the dirty and out-of-date flags. In professor mode it also prefixes the
 * label with the requested date window. It then restarts the client position service, feeds it
 * positions rebuilt from the "orders" table, and connects the simulator if the account's brokerage
 * is "Simulator". The professor flag also picks the summary type, and newInstance carries the
 * request fields across.
 */
package eye.page.folio;

import eye.client.service.stock.ClientPositionService;
import eye.client.service.stock.EqClientAuthService;
import eye.page.stock.FilterSummaryVodel;
import eye.page.stock.HasWatchMapPage;
import eye.service.integration.BrokerageService;
import eye.service.ServiceEnv;
import eye.service.integration.SimBrokerageService;
import eye.service.stock.ClientOrder;
import eye.service.stock.StockOrder;
import eye.transfer.EyeTable;
import eye.transfer.EyeType;
import eye.util.DateUtil;
import eye.util.NumberUtil;
import eye.vodel.common.TickerMapVodel;
import eye.vodel.page.Env;
import eye.vodel.page.PageVodel;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Future;

public class PortfolioPage extends HasWatchMapPage<FilterSummaryVodel> {

  public boolean professor;
  public long requestedPort;
  public Date requestedStart;
  public Date requestedEnd;
  public OrderTableVodel orders;

  public PortfolioPage() {
    dataPath = "Holding";
  }

  public PortfolioPage(String label) {
    setLabel(label);
    dataPath = "Holding";
  }

  @Override
  public void doFirstUpdate(Future f) {

  }

  /**
   * Returns the active brokerage only when it is a simulator bound to this page's record id, and
   * null in every other case.
   */
  public SimBrokerageService getBrokerageIfSame() {
    final BrokerageService brokerage = BrokerageService.get();
    if (brokerage instanceof SimBrokerageService) {
      SimBrokerageService s = (SimBrokerageService) brokerage;
      if (s.id == getRecordId())
        return s;
    }
    return null;

  }

  @Override
  public TickerMapVodel getPrimaryTickers() {
    return backtest.map;
  }

  @Override
  public EyeType getRecordType() {
    return EyeType.portfolio;
  }

  @Override
  public boolean isInPast() {
    return false;
  }

  @Override
  public void neverBuy(String ticker) {
    // noop
  }

  /**
   * Copies the professor request fields and the label so a fresh instance reloads the same
   * portfolio and date window.
   */
  @Override
  public PageVodel newInstance() {
    final PortfolioPage newOne = (PortfolioPage) super.newInstance();
    newOne.professor = professor;
    newOne.requestedPort = requestedPort;
    newOne.requestedEnd = requestedEnd;
    newOne.requestedStart = requestedStart;
    newOne.setLabel(getLabel());
    return newOne;
  }

  @Override
  public void onLoadRecord() {
    setDirty(false);
    setOutOfDate(false);
    assert getRecordId() > 0;
    pageWatch.report("Loading done", false);
    if (professor) {
      assert requestedStart != null;
      assert requestedEnd != null;
      // In professor mode the label becomes the formatted request window followed by the old
      // label, so each reload of the same instance prefixes it again.
      setLabel(DateUtil.format(requestedStart, requestedEnd) + " " + getLabel());
    }
    assert EqClientAuthService.get().isReady();
    assert EqClientAuthService.get().myAccount != null
        : EqClientAuthService.get().hashCode() + " Auth service instance to load";
    // the positions are those of the loaded orders; the simulator trades here if the account chose it
    ServiceEnv.get().restartService(ClientPositionService.class);
    final EyeTable table = (EyeTable) recordData.get("orders");
    final List<StockOrder> held = new ArrayList<>();
    // A missing "orders" table skips the loop, so an empty list is passed to the position service.
    for (int i = 0; table != null && i < table.getRowCount(); i++) {
      // Each row keeps only ticker id, shares and price, with the numbers converted through
      // NumberUtil.
      final ClientOrder order = new ClientOrder();
      order.setTickerId((String) table.getValueAt(i, "ticker-id"));
      order.setShares(NumberUtil.toDouble(table.getValueAt(i, "shares")));
      order.setPrice(NumberUtil.toDouble(table.getValueAt(i, "price")));
      held.add(order);
    }
    ClientPositionService.get().updateFromOrders(held);
    // The constant comes first, so a null brokerage name simply does not connect the simulator.
    if ("Simulator".equals(EqClientAuthService.get().getBrokerage()))
      SimBrokerageService.get().connect(getRecordId(), getLabel());

  }

  @Override
  protected void conf(Env env, Mode mode) {
    super.conf(env, mode);
    env.setDataService(new PortfolioDataService());

  }

  @Override
  protected void createScaffold() {
    super.createScaffold();
    backtest.chart.setType("PortfolioChart");
    backtest.map.setType("PortfolioMap");
    // The chart does not fetch its own data, and its range runs from a fixed early start date up
    // to today.
    backtest.chart.allowDataFetch = false;
    backtest.chart.range.setValue(new Date("1/1/1990"), DateUtil.getPureDate());
    orders = add(new OrderTableVodel());
  }

  @Override
  protected FilterSummaryVodel createSummary() {
    // professor must already be set when this runs, otherwise the regular summary is built.
    FilterSummaryVodel summary = null;
    if (professor)
      summary = new PortfolioSummaryForProfVodel();
    else
      summary = new PortfolioSummaryVodel();
    return summary;
  }

  @Override
  protected void loadData() {
    wizard = null;
    // Record data that is already present is handed straight to the data service instead of
    // starting a new load.
    if (recordData != null) {
      Env.getDataService().doLoad(recordData);
    } else
      PortfolioDataService.get().load();
  }

}
