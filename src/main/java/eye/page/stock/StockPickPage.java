package eye.page.stock;

import eye.vodel.term.PageSummaryVodel;

/** the picks a trading model made from a screen */
public class StockPickPage extends HasAccountPage<PageSummaryVodel> {

    /** the picked stocks */
    public WatchMapVodel tickers;

    public StockPickPage() {
        setName("StockPick");
        setType("stockPick");
        dataPath = "StockPick";
        setLabel("New");
    }

    protected void createVodel() {
        super.createVodel();
        tickers = add(new WatchMapVodel("tickers"));
    }
}
