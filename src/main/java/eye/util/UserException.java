package eye.util;

/**
 * An error whose message is meant for the user. An expected one comes from the user's own input or
 * situation and is shown without being treated as a fault.
 */
@SuppressWarnings("serial")
public class UserException extends RuntimeException {

	public final boolean expected;

	public UserException(String message, boolean expected) {
		super(message);
		this.expected = expected;
	}

	public UserException(String message, Throwable cause) {
		// Without the flag an error counts as unexpected.
		this(message, cause, false);
	}

	public UserException(String message, Throwable cause, boolean expected) {
		super(message, cause);
		this.expected = expected;
	}

	public static boolean isExpected(Throwable t) {
		return t instanceof UserException && ((UserException) t).expected;
	}

	public static void rethrowIfExpected(Throwable t) {
		// Only expected errors are rethrown; others return so the caller can treat them as faults.
		if (isExpected(t))
			throw (UserException) t;
	}
}
