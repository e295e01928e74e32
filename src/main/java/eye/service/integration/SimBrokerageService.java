package eye.service.integration;

import eye.client.service.stock.ClientPositionService;
import eye.page.folio.PortfolioDataService;
import eye.service.ServiceEnv;
import eye.service.ServiceUtil;
import eye.service.stock.StockOrder;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.List;

/** The simulated brokerage that trades in the user's portfolio on the server. */
public class SimBrokerageService extends BrokerageService {
   /** testing: null follows the market hours, true forces the market open, false closed */
   public static Boolean OVERRIDE_MARKET_IS_OPEN;

   /** id of the portfolio this brokerage trades in */
   public long id;
   private String label;

   public static SimBrokerageService get() {
      return ServiceUtil.requireService(SimBrokerageService.class);
   }

   /** whether the simulator must reload the portfolio, e.g. after an order changed */
   public static void checkIfReloadIsNeeded(Long portfolioId) {
      // orders fill while the market is open: the positions are then rebuilt from the reloaded orders
      BrokerageService brokerage = BrokerageService.get();
      // Only the simulator trading in this very portfolio restarts the positions, and only during
      // market hours.
      if (brokerage instanceof SimBrokerageService && ((SimBrokerageService) brokerage).id == portfolioId
          && isMarketOpen())
         ServiceEnv.get().restartService(ClientPositionService.class);
   }

   /** the simulator's market hours, 9:30 to 16:00 New York time on weekdays, unless overridden */
   public static boolean isMarketOpen() {
      if (OVERRIDE_MARKET_IS_OPEN != null)
         return OVERRIDE_MARKET_IS_OPEN;
      // New York time whatever the machine's zone, so the hours follow the exchange through
      // daylight saving.
      ZonedDateTime now = ZonedDateTime.now(ZoneId.of("America/New_York"));
      // Minutes since midnight: 9:30 is 570 and 16:00 is 960, so open runs from 570 inclusive to
      // 960 exclusive.
      int minute = now.getHour() * 60 + now.getMinute();
      // getValue runs from 1 for Monday to 7 for Sunday, so <= 5 means weekdays.
      return now.getDayOfWeek().getValue() <= 5 && minute >= 9 * 60 + 30 && minute < 16 * 60;
   }

   /** trades in the portfolio from now on */
   public void connect(long portfolioId, String portfolioLabel) {
      id = portfolioId;
      label = portfolioLabel;
   }

   /** the portfolio label put on the orders of this brokerage */
   public String getPosLabel() {
      return label;
   }

   /** sends the orders to the portfolio on the server */
   public void importOrders(List<StockOrder> orders) {
      PortfolioDataService.get().updateOrder(orders);
   }

   /** connected once a portfolio is opened while the account's brokerage is the simulator */
   public boolean isConnected() {
      // id stays 0 until connect, so 0 or less counts as not connected.
      return id > 0;
   }

   @Override
   protected void init() {
   }
}
