/*
 * A TryAgainException subtype whose only content is the message passed to its superclass.
 */
package eye.util;

@SuppressWarnings("serial")
public class ServerDownException extends TryAgainException {


	public ServerDownException(String message) {
		super(message);
	}
}
