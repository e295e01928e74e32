/*
 * An unchecked exception, so callers of validate need no throws clause.
 */
package eye.util;

/** thrown by Validatable.validate */
@SuppressWarnings("serial")
public class ValidationException extends RuntimeException {

	public ValidationException(String message) {
		super(message);
	}
}
