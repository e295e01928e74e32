package eye.util;

/** control flow: abandons work that is no longer wanted (superseded, cancelled, torn down) */
@SuppressWarnings("serial")
public class Interupt extends RuntimeException {

	/**
	 * Unchecked, so it unwinds through code that declares no exceptions.
	 */
	public Interupt() {
	}

	public Interupt(String message) {
		super(message);
	}

	public Interupt(Throwable cause) {
		super(cause);
	}
}
