/*
 * An unchecked exception that carries a message and, optionally, the cause it wraps.
 */
package eye.util;

@SuppressWarnings("serial")
public class UtilException extends RuntimeException {

	public UtilException(String message) {
		super(message);
	}

	public UtilException(String message, Throwable cause) {
		super(message, cause);
	}
}
