/*
 * Abstract filter page holding tickers, a read-only current security, trading rules, a tear sheet
 * and a backtest. createScaffold builds these, and createStrategy builds the strategy once the op
 * service exists. Pages that already hold a backtest skip the first server update. Subclasses
 * supply prepareForStockPick, and prepareStockPickRecord copies the var and cuz roots into a
 * record.
 */
package eye.page.stock;

import eye.client.yaml.StrategyDatum;
import eye.service.stock.TickerService;
import eye.transfer.EyeRecord;
import eye.util.collection.ListUtil;
import eye.vodel.common.TickerMapVodel;
import eye.vodel.common.screen.PageLinkVodel;
import eye.vodel.page.Env;
import eye.vodel.page.PageVodel;
import eye.vodel.term.OpService;
import eye.vodel.term.Ops;
import eye.vodel.term.RootTermVodel;
import eye.vodel.term.StrategyVodel;

import java.util.List;
import java.util.concurrent.Future;

public abstract class FilterPage<SummaryType extends FilterSummaryVodel> extends DataEditorPage<SummaryType> {

    public static FilterPage get() {
        return (FilterPage) Env.getPage();
    }
    
    public RootTermVodel screenRoot;
    public TickerMapVodel tickers; 
    public SecVodel currentSec;
    public TradingRulesVodel trading;
    public BacktestVodel backtest;

    public PageVodel slavePick;
    public EyeRef slaveTradingModel;
    public int popupTabIndex = 0;
    
    public FilterPage() { }
    
    public void accountNeedsReload() {
        // Expects the first breadcrumb to be a page link; its target page is flagged to update
        // when it next reloads.
        PageLinkVodel vodel = (PageLinkVodel) crumbs.getChild(0);
        vodel.target.updateOnReload=true;
    }
    
    @Override public void doFirstUpdate(Future future) {
        // Pages that hold a backtest, or open with one in hand, skip the initial server update.
        if (!hasBacktest())
            super.doFirstUpdate(future);
    }

    @Override public ToolTreeVodel ensureControlTree() {
        return Env.ensureGlobal(FilterControlTreeVodel.class);
    }

    public List<String> getHiddenColumns() {
        // Helper and bookkeeping columns that are hidden from ticker tables.
        return ListUtil.createArray("TickerId", "cat-index", 
                TickerService.ROW_ID, "active", "PickId", "reason", 
                "weight", "watchlist-type", 
                "BeginDate", 
                "EndDate",
                "stop_loss",
                "stop_gain",
                "Exchange"
                );
    }
    @Override public String getHtmlOverview() {
        return summary.getHtmlOverview();
    }
    
    public TickerMapVodel getPrimaryTickers() {
        return tickers;
    }
    
    public RefVodel getTradingModel() {
        return trading.tradingModel;
    }
    
    public boolean isBacktested() {
        // True once the chart's source has at least one row.
        return backtest.chart.getSource().getRowCount() > 0;
    }

    /**
     * whether the page is backtested or opens with a backtest in hand (a launched background
     * backtest), whose record may still be loading into the chart when the view asks
     */
    public boolean hasBacktest() {
        // && binds tighter than ||, so this is true when the page is backtested, or when
        // recordData exists and holds a backtestGraph entry.
        return isBacktested() || recordData != null && recordData.get("backtestGraph") != null;
    }

    @Override public boolean isHomeFor(PageVodel p) {
        // Formula pages count this page as their home.
        return p instanceof FormulaPage;
    }

    public boolean isScoreCustom() {
        // The score counts as custom whenever the environment holds any score value.
        return Env.get("score") != null;
    }
    
    public abstract StockPickPage prepareForStockPick();

    public void setTradingModel(RefVodel ref) {
        trading.tradingModel=ref;
    }

    @Override protected void createScaffold() {
        currentSec=add(new SecVodel("currentSec", true));
        currentSec.setReadOnly(true);
        // The current security is read-only and does not count toward out-of-date checks.
        currentSec.setIgnoreForOutOfDate(true);
        
        
        trading=add(new TradingRulesVodel());

        createTearSheet();
        
        backtest=add(new BacktestVodel());
    }
    @Override protected void createStrategy() {
        // must create ops before
        OpService.get();
        strategy = new StrategyVodel();
        add(strategy);
    }
    protected void prepareStockPickRecord(EyeRecord record) {
        // Only var roots and the cuz root are saved into the record; every other root is left out.
        for (RootTermVodel root : strategy.getRootTerms())
            if (root.isVarRoot() || root.op.equals(Ops.CUZ_ROOT))
                StrategyDatum.saveRootTerm(strategy, record, root);
    }

}
