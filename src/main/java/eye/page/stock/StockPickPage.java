package eye.page.stock;

import eye.vodel.term.PageSummaryVodel;

/** the picks a trading model made from a screen */
public class StockPickPage extends HasAccountPage<PageSummaryVodel> {

    public StockPickPage() {
        setName("StockPick");
        setType("stockPick");
        dataPath = "StockPick";
        setLabel("New");
    }
}
