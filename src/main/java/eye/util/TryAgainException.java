package eye.util;

/** a temporary failure: the same request may succeed later */
@SuppressWarnings("serial")
public class TryAgainException extends RuntimeException {

	/**
	 * Unchecked; catch it by type to tell retryable failures from others.
	 */
	public TryAgainException(String message) {
		super(message);
	}
}
