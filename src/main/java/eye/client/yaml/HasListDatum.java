/*
 * Turns the saved list of ticker ids into Ticker objects for a ticker list vodel, and turns the
 * vodel's tickers back into their ids on save.
 */
package eye.client.yaml;

import eye.page.stock.TickerListVodel;
import eye.service.stock.TickerService;
import eye.service.stock.TickerService.Ticker;

import java.util.ArrayList;
import java.util.List;

/** lists of tickers; the record holds the ticker ids */
public class HasListDatum extends WidgetDatum<TickerListVodel> {

   public HasListDatum() {
      super(TickerListVodel.class);
   }

   @Override
   public void load(TickerListVodel vodel, Object value) {
      ArrayList<Ticker> tickers = new ArrayList<Ticker>();
      // A null value loads an empty list; otherwise each id is resolved through TickerService.
      if (value != null)
         for (Object id : (List<?>) value)
            tickers.add(TickerService.get().getTickerById((String) id));
      vodel.setValue(tickers, false);
   }

   @Override
   protected Object getValue(TickerListVodel vodel) {
      List<String> ids = new ArrayList<String>();
      for (Ticker t : vodel.getValue())
         ids.add(t.getId());
      return ids;
   }
}
