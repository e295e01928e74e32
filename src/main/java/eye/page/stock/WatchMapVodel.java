package eye.page.stock;

import eye.vodel.common.TickerMapVodel;

/** the watched stocks of a page */
public class WatchMapVodel extends TickerMapVodel {

    /**
     * WatchlistPage creates this map under the name "tickers".
     */
    public WatchMapVodel(String name) {
        super(name);
    }
}
