package eye.service.integration;

import eye.page.folio.PortfolioDataService;
import eye.service.ServiceUtil;
import eye.service.stock.StockOrder;

import java.util.List;

/** The simulated brokerage that trades in the user's portfolio on the server. */
public class SimBrokerageService extends BrokerageService {
   /** testing: null follows the market hours, true forces the market open, false closed */
   public static Boolean OVERRIDE_MARKET_IS_OPEN;

   /** id of the portfolio this brokerage trades in */
   public long id;

   public static SimBrokerageService get() {
      return ServiceUtil.requireService(SimBrokerageService.class);
   }

   /** whether the simulator must reload the portfolio, e.g. after an order changed */
   public static void checkIfReloadIsNeeded(Long portfolioId) {
      throw new UnsupportedOperationException("SimBrokerageService.checkIfReloadIsNeeded");
   }

   /** the portfolio label put on the orders of this brokerage */
   public String getPosLabel() {
      throw new UnsupportedOperationException("SimBrokerageService.getPosLabel");
   }

   /** sends the orders to the portfolio on the server */
   public void importOrders(List<StockOrder> orders) {
      PortfolioDataService.get().updateOrder(orders);
   }

   public boolean isConnected() {
      throw new UnsupportedOperationException("SimBrokerageService.isConnected");
   }

   @Override
   protected void init() {
   }
}
