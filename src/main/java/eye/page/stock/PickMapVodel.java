package eye.page.stock;

import eye.vodel.common.DateRangeVodel;
import eye.vodel.common.TickerMapVodel;

/** the stocks a screen picked, for a range of dates */
public class PickMapVodel extends TickerMapVodel {

    public DateRangeVodel range;

    public PickMapVodel(String name) {
        super(name);
        // The names derive from the map's name, so "tickers" gives "tickers-range",
        // "tickers-begin" and "tickers-end".
        range = add(new DateRangeVodel(name + "-range"));
        // the update record carries the range under these names
        range.low.setName(name + "-begin");
        range.high.setName(name + "-end");
    }
}
