package eye.client.service;

import eye.service.AuthService;

/**
 * Auth service of the desktop client. The user name and password are kept in the preferences, so
 * the services of later pages, and later runs, start with the last login.
 */
public class ClientAuthService extends AuthService {

	/** global, so later pages find the login ready instead of asking the server on their own thread */
	public ClientAuthService() {
		globalService = true;
	}

	@Override
	public void setPassword(String password) {
		super.setPassword(password);
		store(PASSWORD_KEY, password);
	}

	@Override
	public void setUserName(String userName) {
		super.setUserName(userName);
		store(NAME_KEY, userName);
	}

	@Override
	protected void init() {
		super.init();
		// A user already set by the base init takes precedence over the stored login.
		if (!isUserPresent()) {
			userName = getSystemKey(NAME_KEY);
			password = getSystemKey(PASSWORD_KEY);
		}
	}

	private void store(String key, String value) {
		// Credentials reach the preferences only while the service is starting.
		if (isStarting())
			setSystemKey(key, value);
	}
}
