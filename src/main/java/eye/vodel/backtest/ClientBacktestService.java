package eye.vodel.backtest;

import eye.service.ConnectionService;
import eye.service.stock.BacktestService;
import eye.transfer.EyeRecord;
import eye.transfer.EyeTable;
import eye.transfer.HttpConnectionService;
import eye.vodel.page.Env;

/**
 * The client side of background backtests: the server runs them and keeps them by label. The
 * paths are this client's own (PROTOCOL.md section G names the calls, not their paths). Launching
 * a finished one is not known yet.
 */
public class ClientBacktestService extends BacktestService {
    static final String ROOT = "AccountControl/";

    public static ClientBacktestService get() {
        return Env.get().requireService(ClientBacktestService.class);
    }

    public void addTask(EyeRecord request) {
        ConnectionService.get().put(ROOT + "addBacktestTask", request, null);
    }

    /** the "listings" table: column 0 the status (a Status name), column 1 the label */
    public EyeTable getTableForBacktestList() {
        return (EyeTable) ConnectionService.get().get(ROOT + "getBacktestList", null).require("listings");
    }

    public void removeAllTasks() {
        ConnectionService.get().get(ROOT + "removeAllBacktestTasks", null);
    }

    public void removeTask(String label) {
        ConnectionService.get().get(ROOT + "removeBacktestTask", HttpConnectionService.createParams("label", label));
    }

    public void requestLaunch(String label) {
        throw new UnsupportedOperationException("ClientBacktestService.requestLaunch");
    }
}
