/*
 * Calls runCommand through reflection with the commands "true" and "false", which exit with 0 and
 * 1. It checks that only the zero exit gives true, so these commands must be on the path.
 */
package eye.util.swing;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Method;

import org.junit.jupiter.api.Test;

class LaunchUtilTest {

	@Test
	void openerExitingWithZeroSucceeds() throws Exception {
		Method run = LaunchUtil.class.getDeclaredMethod("runCommand", String.class, String.class, String.class);
		// Lets the test call runCommand even though it is not accessible from this class.
		run.setAccessible(true);
		// A null receiver, since runCommand is static.
		assertEquals(true, run.invoke(null, "true", "%s", "x"));
		assertEquals(false, run.invoke(null, "false", "%s", "x"));
	}
}
