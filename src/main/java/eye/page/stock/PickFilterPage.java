package eye.page.stock;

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
        throw new UnsupportedOperationException("PickFilterPage.prepareForStockPick");
    }

    protected PageSummaryVodel createSummary() {
        return new PickFilterSummaryVodel();
    }

    protected void createScaffold() {
        super.createScaffold();
        tickers = add(new PickMapVodel("tickers"));
    }
}
