package eye.util;

/** the user is not (or no longer) logged in; an expected user error */
@SuppressWarnings("serial")
public class LoginEx extends UserException {

	public LoginEx(String message) {
		// Always expected, so it is shown rather than treated as a fault.
		super(message, true);
	}
}
