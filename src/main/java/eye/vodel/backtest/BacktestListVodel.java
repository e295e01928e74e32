package eye.vodel.backtest;

import eye.page.stock.HoldingPage;
import eye.page.stock.NavService;
import eye.vodel.common.TableVodel;
import eye.vodel.page.Env;

import java.util.Map;

/** The background backtests of the account; the value is the selected row. */
public class BacktestListVodel extends TableVodel {

    public BacktestListVodel() {
        super("backtestList");
    }

    public int getRowCount() {
        return getSource().getRowCount();
    }

    public Object getValue(String column) {
        // The value is the selected row, a map from column name to cell; without a selection this
        // throws.
        return ((Map) getValue()).get(column);
    }

    /** The list of the home page: the page shown if it is home (whose crumbs may be empty), else the first crumb's. */
    public BacktestListVodel holding() {
        // Does not use this, so every instance returns the same list.
        return Env.getPage() instanceof HoldingPage ? ((HoldingPage) Env.getPage()).backtests : NavService.get().getHome().backtests;
    }
}
