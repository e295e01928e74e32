/*
 * Replaces the account service's fetch: doFetch builds a local account reference labelled and
 * named by the account, and init logs in as that account with a fixed password before running the
 * parent's init.
 */
package eye.client.service.stock;

import eye.EyeConstants;
import eye.page.stock.EyeRef;
import eye.transfer.EyeRecord;
import eye.transfer.EyeType;

public class MockEqClientAuthService extends EqClientAuthService {

	String account = EyeConstants.GLOBAL;

	public MockEqClientAuthService() {
		this(null);
	}

	/**
	 * A null account keeps the global account constant set on the field.
	 */
	public MockEqClientAuthService(String account) {
		useLazyInit = false;
		if (account != null) {
			this.account = account;
		}
	}

	@Override
	public void updateFromFetch(EyeRecord record) {
	}

	@Override
	protected void doFetch() {
		myAccount = new EyeRef(EyeType.account);
		myAccount.recordLabel = account;
		myAccount.recordName = account;
	}

	@Override
	protected void init() {
		setUserName(account);
		setPassword("PLACEHOLDER_PASSWORD");
		super.init();
	}
}
