package eye.page.stock;

import eye.prop.PropLookupService;
import eye.transfer.EyeRecord;
import eye.vodel.common.DateRangeVodel;
import eye.vodel.term.PageSummaryVodel;
import eye.vodel.term.RootTermVodel;
import eye.vodel.term.ValueTermVodel;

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
        // Valid only after createScaffold has set tickers to a PickMapVodel. Before that this
        // throws.
        return ((PickMapVodel) tickers).range;
    }

    /**
     * The stock pick page is built but not run here.
     */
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
        // getRange relies on tickers being a PickMapVodel.
        tickers = add(new PickMapVodel("tickers"));
    }

    @Override protected void onNewRecord() {
        super.onNewRecord();
        // A new screener shows the tabs a loaded one does: its screen (the non-local "filter",
        // which the Debug menu's example reads) still to be filled, and a plot of the close.
        screenRoot = addTab("Screen", "filter", null);
        addTab("Plots", "plot_Close", PropLookupService.get().getProp("Close"));
    }

    private RootTermVodel addTab(String label, String name, Object value) {
        // Each tab is a new strategy root holding one non-local value term.
        RootTermVodel root = strategy.add(new RootTermVodel());
        root.setLabel(label);
        ValueTermVodel term = root.add(new ValueTermVodel());
        term.setName(name);
        term.setLocal(false);
        // false: the tabs of a new record do not mark it dirty.
        term.setValue(value, false);
        return root;
    }
}
