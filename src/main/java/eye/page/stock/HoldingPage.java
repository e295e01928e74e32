package eye.page.stock;

import eye.client.service.stock.EqClientAuthService;
import eye.transfer.EyeType;
import eye.util.LoginEx;
import eye.util.logging.Log;
import eye.vodel.backtest.BacktestListVodel;
import eye.vodel.page.PageVodel;
import eye.vodel.term.PageSummaryVodel;

/** the home page: navigation tree, background backtests and the default tear sheet */
public class HoldingPage extends HasAccountPage<PageSummaryVodel> {

    public BacktestListVodel backtests;
    public RefVodel tearSheet = new RefVodel("tearSheet", EyeType.macro) {
        public boolean isTiedToRecord() {
            return false;
        }
    };

    public HoldingPage() {
        setName("Holding");
        setType("holding");
        // Talks to HoldingControl/.
        dataPath = "Holding";
        setLabel("Home");
    }

    /** every other page is opened from home */
    public boolean isHomeFor(PageVodel page) {
        return true;
    }

    /** a missing or rejected login sends the user to the login form */
    public void run() {
        try {
            // After the login, LoginPage runs a new instance of this page.
            super.run();
        } catch (LoginEx e) {
            Log.config(e, "auth");
            new LoginPage(e.getMessage(), this).run();
        }
    }

    protected void createVodel() {
        super.createVodel();
        backtests = add(new BacktestListVodel());
        add(tearSheet);
        tearSheet.setLabel("tear sheet");
        NavService.get().ensureHome();
    }

    protected void onNewRecord() {
        // Runs when NavService runs its pending tasks. A tear sheet that is already set is kept,
        // and only an empty one takes the user's default.
        NavService.get().addPending(new Runnable() {
            public void run() {
                if (tearSheet.isEmpty())
                    tearSheet.setRawValue(EqClientAuthService.get().getUserTearSheet());
            }
        });
    }
}
