package eye.util;

/** a value the user typed cannot be used */
@SuppressWarnings("serial")
public class DataEntryException extends RuntimeException {

	/**
	 * Unchecked, so parsers can throw it without declaring it.
	 */
	public DataEntryException(String message) {
		super(message);
	}
}
