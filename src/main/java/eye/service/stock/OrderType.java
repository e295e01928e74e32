package eye.service.stock;

public enum OrderType {
  CASH, BOUGHT, SOLD, SHORTED, COVERED;

  public static boolean isCash(StockOrder order) {
    return order.getOrderType() == CASH;
  }

  /** every typed order that is not a cash order */
  public static boolean isTicker(StockOrder order) {
    // Untyped (null) orders are neither cash nor ticker orders.
    return order.getOrderType() != null && order.getOrderType() != CASH;
  }
}
