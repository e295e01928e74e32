/*
 * Checks that two cash ClientOrders with the same amount and label, and no ticker, are unequal
 * once their ids differ.
 */
package eye.service.stock;

import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.util.Date;

import org.junit.jupiter.api.Test;

public class StockOrderTest {

   @Test
   public void distinctCashOrdersCompareWithoutTicker() {
      ClientOrder a = new ClientOrder(100.0, new Date(), "p");
      ClientOrder b = new ClientOrder(100.0, new Date(), "p");
      b.setId(2);
      assertNotEquals(a, b);
   }
}
