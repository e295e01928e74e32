package eye.page.stock;

import eye.vodel.term.PageSummaryVodel;
import eye.vodel.term.StrategyVodel;

/** buy and sell rules applied to the picks of a screen */
public class TradingModelPage extends DataEditorPage<PageSummaryVodel> {

    /** the stocks the rules hold */
    public WatchMapVodel tickers;

    public TradingModelPage() {
        setName("TradingModel");
        setType("tradingModel");
        // Talks to TradingModelControl/.
        dataPath = "TradingModel";
        setLabel("New");
        setInitialDocks("Overview Tools");
    }

    protected void createScaffold() {
        super.createScaffold();
        // Added after the scaffold's own vodels.
        tickers = add(new WatchMapVodel("tickers"));
    }

    protected void createStrategy() {
        // A plain StrategyVodel, added to the page here.
        strategy = new StrategyVodel();
        add(strategy);
    }
}
