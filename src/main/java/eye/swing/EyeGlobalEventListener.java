package eye.swing;

/**
 * Switch for recording the user's global input events (the walkthrough turns it on while a step
 * runs).
 */
public final class EyeGlobalEventListener {
	/**
	 * False until set; this class is only the flag.
	 */
	public static boolean RECORD_GLOBAL_EVENTS;
}
