package eye.page.stock;

import eye.transfer.EyeRecord;
import eye.vodel.common.DateRangeVodel;
import eye.vodel.term.PageSummaryVodel;

/** stock screener: a strategy that picks stocks, with its results and backtest */
public class PickFilterPage extends FilterPage<PickFilterSummaryVodel> {

    public PickFilterPage() {
        setName("PickFilter");
        setType("pickFilter");
        dataPath = "PickFilter";
        setLabel("New");
        setInitialDocks("Overview Tools");
    }

    /** the dates the picks are shown for */
    public DateRangeVodel getRange() {
        return ((PickMapVodel) tickers).range;
    }

    public StockPickPage prepareForStockPick() {
        // the new stock pick page loads the record in hand: this page's variable and category roots
        StockPickPage pick = new StockPickPage();
        pick.recordData = new EyeRecord();
        prepareStockPickRecord(pick.recordData);
        return pick;
    }

    protected PageSummaryVodel createSummary() {
        return new PickFilterSummaryVodel();
    }

    protected void createScaffold() {
        super.createScaffold();
        tickers = add(new PickMapVodel("tickers"));
    }
}
