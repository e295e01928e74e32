package eye.util;

/** the user is not (or no longer) logged in */
@SuppressWarnings("serial")
public class LoginEx extends RuntimeException {

	public LoginEx(String message) {
		super(message);
	}
}
