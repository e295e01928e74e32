package eye.vodel.backtest;

import eye.page.stock.NavService;
import eye.vodel.common.TableVodel;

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
        return ((Map) getValue()).get(column);
    }

    /** The list of the home page. */
    public BacktestListVodel holding() {
        return NavService.get().getHome().backtests;
    }
}
