package eye.page.stock;

import eye.service.stock.ClientOrder;
import eye.service.stock.TickerService;
import eye.vodel.FieldVodel;
import eye.vodel.Vodel;
import eye.vodel.common.DateVodel;
import eye.vodel.common.IntBoxVodel;
import eye.vodel.common.NumberVodel;

import java.util.List;

/** form for entering an order of a simulated portfolio */
public abstract class OrderVodel extends Vodel {

    /** a ticker id field */
    public static class TickerVodel extends FieldVodel<String> {
        public TickerService.Ticker getTicker() {
            // Null when no ticker is set. Otherwise it is the lookup result for the id.
            return getValue() == null ? null : TickerService.get().getTickerById(getValue());
        }
    }

    /**
     * These fields are added at initialization, before the constructor names them.
     */
    public TickerVodel ticker = add(new TickerVodel());
    public IntBoxVodel shares = add(new IntBoxVodel("shares", "Shares", 0));
    public NumberVodel price = add(new NumberVodel());
    public DateVodel date = add(new DateVodel());
    /** orders queued by addOrder */
    public List<ClientOrder> orders;

    public OrderVodel() {
        ticker.setName("ticker");
        ticker.setLabel("Company");
        price.setName("price");
        price.setLabel("Price");
        date.setName("date");
        date.setLabel("Date");
        // Every field of the form is set local, including shares, which was named in its
        // constructor.
        for (Vodel v : new Vodel[] {ticker, shares, price, date})
            v.setLocal(true);
    }

    /** queues an order from the fields; returns an error message or null */
    public abstract String addOrder();
}
