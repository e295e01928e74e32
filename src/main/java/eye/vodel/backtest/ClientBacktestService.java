package eye.vodel.backtest;

import eye.page.stock.HasAccountPage;
import eye.page.stock.NavService;
import eye.service.ConnectionService;
import eye.service.ServiceEnv;
import eye.service.stock.BacktestService;
import eye.transfer.EyeRecord;
import eye.transfer.EyeTable;
import eye.transfer.EyeType;
import eye.transfer.HttpConnectionService;
import eye.vodel.page.Env;

/**
 * The client side of background backtests: the server runs them and keeps them by label.
 */
public class ClientBacktestService extends BacktestService {
    /**
     * Prefix of every server call below.
     */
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
        // The reply is not used; the call is made only for its effect on the server.
        ConnectionService.get().get(ROOT + "removeAllBacktestTasks", null);
    }

    public void removeTask(String label) {
        ConnectionService.get().get(ROOT + "removeBacktestTask", HttpConnectionService.createParams("label", label));
    }

    /**
     * fetches the result of a finished task and opens the screener page with it, off the event
     * thread as the Explorer opens a page (the new page's services check with the server)
     */
    public void requestLaunch(String label) {
        // The connection calls block, so the fetch and the page change run on a ServiceEnv task,
        // not on the calling thread.
        ServiceEnv.submit(() -> {
            EyeRecord result = ConnectionService.get().get(ROOT + "launchBacktestTask",
                    HttpConnectionService.createParams("label", label));
            HasAccountPage page = NavService.get().createPage(EyeType.pickFilter);
            // The record is set before teleporting, so the page opens with the result already in
            // it.
            page.setRecord(result);
            NavService.get().teleportTo(page);
        });
    }
}
