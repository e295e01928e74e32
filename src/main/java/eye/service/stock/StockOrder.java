/*
 * Models one portfolio order, either a cash movement or a trade in a ticker, on top of storage
 * that subclasses supply through the abstract getters and setters. inferType picks a type from the
 * sign of the shares and the current position, setType turns a type name into an OrderType and
 * fills a missing change of buying power through ensureBuyingPower, and validate checks the
 * finished order. toPrettyString, toString, toHandle and toHtml render orders as text.
 */
package eye.service.stock;

import eye.util.DateUtil;
import eye.util.ExceptionUtil;
import eye.util.NumberUtil;
import eye.util.ObjectUtil;
import eye.util.Validatable;
import eye.util.ValidationException;

import java.util.Date;
import java.util.List;

public abstract class StockOrder extends AbstractOrder implements Validatable {

  public StockOrder() {
  }

  public StockOrder(Date date, String portfolio) {
    setDate(date);
    setPortfolio(portfolio);
  }

  public StockOrder(double buyingPowerChange, Date date, String portfolio) {
    this(date, portfolio);
    setBuyingPowerChange(buyingPowerChange);
    setOrderType(OrderType.CASH.name());
  }

  public StockOrder(String tickerId, double shares, double price) {
    this(tickerId, shares, price, new Date(), "test");
  }

  public StockOrder(String tickerId, double shares, double price, Date date, String portfolio) {
    this(date, portfolio);
    setTickerId(TickerService.get().getTickerById(tickerId).getId());
    setShares(shares);
    setPrice(price);
  }

  /**
   * The first order is preceded by <br> and later ones are separated by <hr>; an empty list gives
   * an empty string.
   */
  public static String toHtml(List<StockOrder> orders) {
    StringBuilder sb = new StringBuilder("");
    boolean shouldAddBreak = true;
    for (StockOrder order : orders) {
      if (shouldAddBreak) {
        sb.append("<br>");
        shouldAddBreak = false;
      }
      else {
        sb.append("<hr>");
      }
      sb.append(order.toPrettyString());
    }
    return sb.toString();
  }

  public void ensureBuyingPower() {
    ensureBuyingPower(getOrderType());
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof StockOrder)) {
      return false;
    }
    StockOrder other = (StockOrder) o;
    if (other == this) {
      return true;
    }
    if (getOrderType() != other.getOrderType()) {
      return false;
    }
    if (getOrderType() == null) {
      return false;
    }
    return (ObjectUtil.equals(getTickerId(), other.getTickerId()) &&
            getShares() == other.getShares() &&
            getPrice() == other.getPrice() &&
            getId() == other.getId()
           );
  }

  public abstract long getId();

  public abstract OrderType getOrderType();

  /**
   * Cash orders with a change of zero or less read as Withdraw.
   */
  public String getPrettyType() {
    OrderType type = getOrderType();
    double buyingPower = getBuyingPowerChange();
    if (type == null) {
      return "Unknown";
    }
    switch (type) {
      case CASH:
        return buyingPower > 0.0 ? "Deposit" : "Withdraw";
      case COVERED:
        return "Covered";
      case SHORTED:
        return "Shorted";
      case BOUGHT:
        return "Bought";
      case SOLD:
        return "Sold";
    }
    throw ExceptionUtil.throwUnsupported(type);
  }


  /**
   * Shares above zero count as long, so zero shares fall on the selling side. With no position
   * this gives BOUGHT or SHORTED, with a long position BOUGHT or SOLD, with a short one COVERED or
   * SHORTED; going through setType also fills in buying power.
   */
  public void inferType() {
    if (OrderType.isCash(this)) {
      return;
    }
    EyePosition position = PositionService.get().getPosition(getTickerId());
    boolean isLong = getShares() > 0.0;
    String type;
    if (position == null) {
      type = isLong ? OrderType.BOUGHT.name() : OrderType.SHORTED.name();
    }
    else {
      if (position.isLong()) {
        type = isLong ? OrderType.BOUGHT.name() : OrderType.SOLD.name();
      }
      else {
        type = isLong ? OrderType.COVERED.name() : OrderType.SHORTED.name();
      }
    }

    setType(type);
  }

  @Override
  public abstract boolean isPending();

  public boolean isTickerOrder() {
    return OrderType.isTicker(this);
  }

  public abstract void setBuyingPowerChange(double change);

  public abstract void setId(long id);

  public abstract void setOrderType(String type);

  public abstract void setPending(boolean pending);

  /**
   * currently allowed values are ENTER, EXIT, and OrderTypes
   */
  public void setType(String type) {
    OrderType orderType;
    // ENTER with positive shares means BOUGHT and EXIT with positive shares means COVERED,
    // otherwise SHORTED or SOLD; any other string must be an exact OrderType name or valueOf
    // throws.
    if ("ENTER".equals(type)) {
      orderType = this.getShares() > 0 ? OrderType.BOUGHT : OrderType.SHORTED;
    }
    else if ("EXIT".equals(type)) {
      orderType = this.getShares() > 0 ? OrderType.COVERED : OrderType.SOLD;
    }
    else {
      orderType = OrderType.valueOf(type);
    }
    ensureBuyingPower(orderType);
    setOrderType(orderType.name());
  }

  public String toHandle() {
    return toPrettyString();
  }

  @Override
  public void toPrettyString(String indent, StringBuilder sb) {
    OrderType type = getOrderType();
    if (isPending()) {
      sb.append("(Pending) ");
    }
    double buyingPower = getBuyingPowerChange();
    sb.append(getPrettyType()).append(" ");
    // An untyped order prints its raw ticker id, shares and buying power instead of a description.
    if (type == null) {
      sb.append("ticker-id:" + getTickerId() + " shares:" + getShares() + " available:" + buyingPower);
      return;
    }
    switch (getOrderType()) {
      case CASH:
        sb.append(NumberUtil.formatCash(buyingPower));
        break;
      case SOLD:
      case SHORTED:
      case BOUGHT:
        sb.append(" " + prettyHelper() + " change of " + ObjectUtil.format(buyingPower));
        break;
      case COVERED:
        sb.append(" " + prettyHelper());
        sb.append(".  Change of " + NumberUtil.formatCash(getBuyingPowerChange()));
        break;
      default:
        throw ExceptionUtil.throwUnsupported(type);
    }
  }

  @Override
  public String toString() {
    return toPrettyString();
  }

  @Override
  public void validate() {
    // Checks run in order and the first failure throws. Pending ticker orders skip the shares,
    // price and ticker check, and a NaN buying power change is only rejected when the id is zero
    // or less.
    OrderType type = getOrderType();
    if (type == null) {
      throw new ValidationException("Order should have type for " + this);
    }
    if (OrderType.isTicker(this)) {
      if (! isPending() && (getShares() == 0.0 || getTickerId() == null || ! (getPrice() > 0.0))) {
        throw new ValidationException("Ticker-based orders must have shares, prices, and tickers:" + toPrettyString());
      }
    }
    if (getId() <= 0 && Double.isNaN(getBuyingPowerChange())) {
      throw new ValidationException("You must have a valid change of buying power entry for " + this.toPrettyString());
    }
    if (getDate() == null) {
      throw new ValidationException("You must have a date the transaction took place on");
    }
    if (getPortfolio() == null) {
      throw new ValidationException("You must have a valid portfolio specified");
    }

    // SHORTED and SOLD need negative shares, BOUGHT and COVERED positive ones; CASH has no share
    // rule.
    switch (type) {
      case SHORTED:
      case SOLD:
        if (getShares() >= 0.0) {
          throw new ValidationException("Should not have positive shares when selling or shorting: " + toPrettyString());
        }
        break;
      case BOUGHT:
      case COVERED:
        if (getShares() <= 0.0) {
          throw new ValidationException("Should not have negative shares when buying and covering: " + toPrettyString());
        }
        break;
    }

  }

  /**
   * Only a positive existing change counts as provided; zero, negative or NaN is recomputed on
   * every call. For quantity 10 at price 5, BOUGHT or SHORTED gives -50 and SOLD gives 50; COVERED
   * uses the position's average cost, so avgCost 20 and price 15 give 10 × 5 = 50.
   */
  protected void ensureBuyingPower(OrderType type) {
    if (getBuyingPowerChange() > 0.0) {
      return; //provided
    }
    switch (type) {
      case CASH:
        return; // no buying power possible

      case SHORTED:
      case BOUGHT:
        setBuyingPowerChange(getQuantity() * getPrice() * -1);
        return;

      case SOLD:
        setBuyingPowerChange(getQuantity() * getPrice());
        return;

      case COVERED:
        EyePosition position = PositionService.get().getPosition(getTickerId());
        setBuyingPowerChange(getQuantity() * (position.avgCost - getPrice()));
        return;
    }

    throw ExceptionUtil.throwUnsupported(type);
  }

  // describes the order
  private String prettyHelper() {
    // Shares are shown as an absolute value but the total uses the signed product, so -10 shares
    // at 5 reads as 10 shares for a cash value of -50.
    TickerService.Ticker ticker = getTicker();
    String tickerName = ticker == null ? "unknown(" + getTickerId() + ")" : ticker.getLabel();

    return ObjectUtil.format(Math.abs(getShares())) + " shares of " + tickerName +
            " for " + NumberUtil.formatCash(getPrice() * getShares()) +
            " on " + DateUtil.format(getDate());
  }

}
