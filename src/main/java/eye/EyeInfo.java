package eye;

import eye.util.InputStreamUtil;

/**
 * Static information about the application build and testing flags
 *
 */
public class EyeInfo {
	
	public static boolean TESTING = false;
	
	/*
	 * some exceptions are informational, and should only log -- for example if a particular file can't be loaded.  but
	 * in some contexts, especially unit testing, since these are states we expect to occur, it makes sense to throw an error.
	 */
	public static IllegalStateException SEVERE_MESSAGE_WHILE_TESTING = null;
	public static boolean ALL_REPORTED_EXCEPTIONS_SEVERE = false; //if set to true, reported exceptions are all treated as severe
	
	/**
	 * Contents of the bundled time_clock.txt resource
	 */
	public static String getTimeClock() {
		  // The file is looked up relative to this class's package.
		  return InputStreamUtil.loadResource(EyeInfo.class, "time_clock.txt");
	}
	
	
}
