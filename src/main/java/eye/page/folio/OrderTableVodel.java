package eye.page.folio;

import eye.vodel.common.TableVodel;

/** the orders of a portfolio */
public class OrderTableVodel extends TableVodel {

  public OrderTableVodel() {
    super("orders");
  }
}
