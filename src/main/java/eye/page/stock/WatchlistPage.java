package eye.page.stock;

import eye.vodel.term.PageSummaryVodel;
import eye.vodel.term.StrategyVodel;

/** a list of watched stocks with the variables plotted for them */
public class WatchlistPage extends EditorPage<PageSummaryVodel> {

    /** the watched stocks, with the plotted variables */
    public WatchMapVodel tickers;

    public WatchlistPage() {
        setName("Watchlist");
        setType("watchlist");
        dataPath = "Watchlist";
        setLabel("New");
        setInitialDocks("Overview Tools");
    }

    protected void createScaffold() {
        super.createScaffold();
        // Added after super.createScaffold so the page's own scaffold is built first; tickers
        // stays null until then.
        tickers = add(new WatchMapVodel("tickers"));
    }

    protected void createStrategy() {
        // A plain StrategyVodel, added as a child of the page like tickers.
        strategy = new StrategyVodel();
        add(strategy);
    }
}
