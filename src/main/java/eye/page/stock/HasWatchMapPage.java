package eye.page.stock;

import eye.transfer.EyeRecord;
import eye.util.StopWatch;

/** filter page whose stocks are the positions being watched, e.g. a portfolio */
public abstract class HasWatchMapPage<S extends FilterSummaryVodel> extends FilterPage<S> {

    public StopWatch pageWatch = new StopWatch("page", true);

    /** whether the page shows a past state rather than the current one */
    public abstract boolean isInPast();

    /** excludes the ticker from being bought again */
    public abstract void neverBuy(String ticker);

    /**
     * Builds the stock pick page but does not run it. The caller runs it.
     */
    public StockPickPage prepareForStockPick() {
        // the new stock pick page loads the record in hand: this page's variable and category roots
        StockPickPage pick = new StockPickPage();
        // prepareStockPickRecord fills this empty record.
        pick.recordData = new EyeRecord();
        prepareStockPickRecord(pick.recordData);
        return pick;
    }
}
