package eye.vodel.backtest;

import eye.service.stock.BacktestService;
import eye.transfer.EyeRecord;
import eye.transfer.EyeTable;
import eye.vodel.page.Env;

/**
 * The client side of background backtests. The server calls behind them are not known (see
 * PROTOCOL.md section G), so they are not implemented.
 */
public class ClientBacktestService extends BacktestService {

    public static ClientBacktestService get() {
        return Env.get().requireService(ClientBacktestService.class);
    }

    public void addTask(EyeRecord request) {
        throw new UnsupportedOperationException("ClientBacktestService.addTask");
    }

    public EyeTable getTableForBacktestList() {
        throw new UnsupportedOperationException("ClientBacktestService.getTableForBacktestList");
    }

    public void removeAllTasks() {
        throw new UnsupportedOperationException("ClientBacktestService.removeAllTasks");
    }

    public void removeTask(String label) {
        throw new UnsupportedOperationException("ClientBacktestService.removeTask");
    }

    public void requestLaunch(String label) {
        throw new UnsupportedOperationException("ClientBacktestService.requestLaunch");
    }
}
