/*
 * A field whose value is a list of tickers; the constructor starts it as an empty ArrayList, so it
 * is never null at first.
 */
package eye.page.stock;

import eye.service.stock.TickerService.Ticker;
import eye.vodel.FieldVodel;

import java.util.ArrayList;

/** a list of tickers, e.g. report benchmarks */
public class TickerListVodel extends FieldVodel<ArrayList<Ticker>> {

    public boolean isVertical;

    public TickerListVodel(String name) {
        setName(name);
        setValue(new ArrayList<Ticker>(), false);
    }
}
