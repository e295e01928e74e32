/*
 * Shows the logged in account's record: loadData takes the record id from the auth service's
 * account ref before the usual load, and conf gives the page an AccountDataService.
 */
package eye.page.stock;

import eye.client.service.stock.EqClientAuthService;
import eye.vodel.page.Env;
import eye.vodel.term.PageSummaryVodel;

/** settings of the logged in account */
public class AccountPage extends HasAccountPage<AccountSummaryVodel> {

    public AccountPage() {
        setName("Account");
        setType("account");
        dataPath = "Account";
        setLabel("My Account");
    }

    protected void conf(Env env, Mode mode) {
        super.conf(env, mode);
        env.setDataService(new AccountDataService());
    }

    protected PageSummaryVodel createSummary() {
        return new AccountSummaryVodel("");
    }

    protected void loadData() {
        // This needs a fetched account, because myAccount stays null until updateFromFetch runs.
        setRecordId(EqClientAuthService.get().myAccount.getRecordId());
        super.loadData();
    }
}
