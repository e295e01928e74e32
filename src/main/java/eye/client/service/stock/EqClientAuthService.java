package eye.client.service.stock;

import eye.client.service.ClientAuthService;
import eye.page.stock.EyeRef;
import eye.service.AuthService;
import eye.service.ConnectionService;
import eye.service.ServiceEnv;
import eye.service.integration.IBService;
import eye.service.integration.SimBrokerageService;
import eye.transfer.EyeRecord;
import eye.transfer.EyeType;

/**
 * Logs in by fetching the user's account record, which gives the account ref, the admin, student
 * and institutional flags and the default tear sheet.
 */
public class EqClientAuthService extends ClientAuthService {
	/** the account record: the reply to this path is the one AccountControl/save returns */
	public static final String FETCH_PATH = "AccountControl/load";

	public EyeRef myAccount;
	private EyeRef tearSheet;
	private boolean student;
	private String brokerage;

	public static EqClientAuthService get() {
		// Throws ClassCastException if the registered AuthService is of another class.
		return (EqClientAuthService) AuthService.get();
	}

	/** the brokerage the account chose on its account page, or null */
	public String getBrokerage() {
		return brokerage;
	}

	/** the account's default tear sheet, or null */
	public EyeRef getUserTearSheet() {
		return tearSheet;
	}

	public boolean isStudent() {
		return student;
	}

	public void setTearSheet(EyeRef tearSheet) {
		this.tearSheet = tearSheet;
	}

	/** fetches the account again */
	@Override
	public void update() {
		doFetch();
	}

	public void updateFromFetch(EyeRecord record) {
		myAccount = new EyeRef(record, EyeType.account);
		setUserLabel(record.getLabel());
		// Boolean.TRUE.equals treats a missing or null flag as false.
		adminAccount = Boolean.TRUE.equals(record.get("adminAccount"));
		setInstitutional(Boolean.TRUE.equals(record.get("institutional")));
		student = Boolean.TRUE.equals(record.get("student"));
		// Null when the account has no default tear sheet.
		tearSheet = (EyeRef) record.get("tearSheet");
		// the brokerage the account chose is the one registered as BrokerageService
		brokerage = (String) record.get("brokerage");
		// Any other brokerage, null included, registers no brokerage service here.
		if ("Simulator".equals(brokerage))
			ServiceEnv.get().requireService(SimBrokerageService.class, true);
		else if ("Interactive Brokers".equals(brokerage))
			ServiceEnv.get().requireService(IBService.class, true);
	}

	protected void doFetch() {
		// Every fetch overwrites all the account fields, so update() also picks up flags changed
		// on the server.
		updateFromFetch(ConnectionService.get().get(FETCH_PATH, null));
	}

	/** a service without a user starts without an account; the login page supplies the user */
	@Override
	protected void init() {
		super.init();
		// Without a user there is nothing to fetch; myAccount stays null until a fetch runs.
		if (isUserPresent())
			doFetch();
	}
}
