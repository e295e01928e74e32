/*
 * Edits an existing order. updateFromOrderTable copies the selected table row into the inherited
 * ticker, date, price and shares fields and records orderId and orderType. addOrder checks those
 * fields against the order type and appends one ClientOrder with the same id to the inherited
 * orders list. addOrder returns an error message, or null when the order was added.
 */
package eye.page.folio;

import eye.page.stock.OrderVodel;
import eye.service.stock.ClientOrder;
import eye.service.stock.OrderType;
import eye.service.stock.TickerService;
import eye.util.DateUtil;
import eye.util.LinkedEyeMap;
import eye.util.NumberUtil;
import eye.vodel.common.TableVodel;

import java.util.ArrayList;
import java.util.Date;

public class UpdateOrderVodel extends OrderVodel {
  public OrderType orderType;
  public long orderId;
  private LinkedEyeMap<Object> value;

  @Override
  public String addOrder() {
    final int shares = this.shares.getValue();
    final TickerService.Ticker ticker = this.ticker.getTicker();
    final double price = this.price.getValue();
    final Date date = this.date.getValue();

    // Sign rules: BOUGHT and COVERED need shares above 0, SOLD and SHORTED need shares below 0,
    // and CASH needs shares of 0 and a price of at least 0. For example, SOLD with 10 shares is
    // rejected. Types not listed pass through without checks.
    switch (orderType) {
      case BOUGHT:
      case COVERED:
        if (shares <= 0)
          return "When buying or covering, must have positive shares";
        else if (ticker == null)
          return "Requires Company when " + orderType;
        break;

      case SOLD:
      case SHORTED:
        if (shares >= 0)
          return "When selling or shorting, must have negative shares";
        else if (ticker == null)
          return "Requires Company when " + orderType;
        break;

      case CASH:
        if (shares != 0)
          return "Can only modify price. ";
        else if (price < 0)
          return "Currently, can only add cash, not withdraw it. BUUHAHAHAHA";

    }
    assert isLive();
    final ClientOrder order;
    // Cash orders are built from the amount and date only. Every other type checks the ticker
    // again, because types outside the switch skipped the earlier test.
    if (orderType == OrderType.CASH)
      order = new ClientOrder(price, date, "Simulator");
    else if (ticker == null)
      return "Requires Company";
    else
      order = new ClientOrder(ticker.getId(), shares, price, date, "Simulator");

    order.setOrderType(orderType.name());
    // The new order carries the id of the row being edited.
    order.setId(orderId);
    if (orders == null)
      orders = new ArrayList<>();
    orders.add(order);
    return null;
  }

  public void updateFromOrderTable(TableVodel v) {
    // value must be set here before any getValue call, because getValue reads from it.
    value = (LinkedEyeMap<Object>) v.getValue();
    orderId = NumberUtil.toLong(getValue("order-id"));
    final int shares = NumberUtil.toInteger(getValue("shares"));
    final double price = NumberUtil.toDouble(getValue("price"));
    final Date date = DateUtil.toDate(getValue("date"));
    final String tickerId = (String) getValue("ticker-id");
    ticker.setValue(tickerId, false);
    this.date.setValue(date, false);
    this.price.setValue(price, false);
    this.shares.setValue(shares, true);
    // OrderType.valueOf throws if the stored text is not the exact name of a constant.
    orderType = OrderType.valueOf((String) getValue("order-type"));
    // cash rows carry their amount in the available-change column
    if (orderType == OrderType.CASH)
      this.price.setValue(NumberUtil.toDouble(getValue("available-change")), false);
  }

  private Object getValue(String key) {
    return value.require(key);
  }
}
