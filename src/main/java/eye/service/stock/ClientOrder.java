/*
 * Keeps an order's client-side state (id, order type, buying power change, pending flag) behind
 * the accessors StockOrder declares, and leaves the ticker, shares, price, date and portfolio to
 * the superclass constructors.
 */
package eye.service.stock;

import java.util.Date;

/** An order kept on the client, as entered, imported or read from the order table. */
public class ClientOrder extends StockOrder {
  private long id;
  private OrderType orderType;
  /**
   * Starts as NaN, meaning no change recorded, until setBuyingPowerChange gives it a value.
   */
  private double buyingPowerChange = Double.NaN;
  private boolean pending;

  public ClientOrder() {
  }

  /** a cash order */
  public ClientOrder(double buyingPowerChange, Date date, String portfolio) {
    super(buyingPowerChange, date, portfolio);
  }

  public ClientOrder(String tickerId, double shares, double price, Date date, String portfolio) {
    super(tickerId, shares, price, date, portfolio);
  }

  @Override
  public double getBuyingPowerChange() {
    return buyingPowerChange;
  }

  @Override
  public long getId() {
    return id;
  }

  @Override
  public OrderType getOrderType() {
    return orderType;
  }

  @Override
  public boolean isPending() {
    return pending;
  }

  @Override
  public void setBuyingPowerChange(double change) {
    buyingPowerChange = change;
  }

  @Override
  public void setId(long id) {
    this.id = id;
  }

  @Override
  public void setOrderType(String type) {
    // valueOf needs the exact constant name, e.g. "SOLD"; any other text throws
    // IllegalArgumentException, while null clears the type.
    orderType = type == null ? null : OrderType.valueOf(type);
  }

  @Override
  public void setPending(boolean pending) {
    this.pending = pending;
  }
}
