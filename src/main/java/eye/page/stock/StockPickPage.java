package eye.page.stock;

import eye.client.yaml.HasAccountDataService;
import eye.vodel.term.PageSummaryVodel;

import java.util.concurrent.Future;

/** the picks a trading model made from a screen */
public class StockPickPage extends HasAccountPage<PageSummaryVodel> {

    /** the picked stocks */
    public WatchMapVodel tickers;

    public StockPickPage() {
        setName("StockPick");
        setType("stockPick");
        // Talks to StockPickControl/.
        dataPath = "StockPick";
        setLabel("New");
    }

    /** the picks come from the server's update once the page is up */
    public void doFirstUpdate(Future future) {
        // The future is passed on to the update.
        HasAccountDataService.get().update(future, null, "init", null);
    }

    protected void createVodel() {
        super.createVodel();
        // Added after the header and summary.
        tickers = add(new WatchMapVodel("tickers"));
    }
}
