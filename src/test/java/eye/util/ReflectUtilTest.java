/*
 * Checks two things. getCallingMethodHandle, called from marker() with "marker", names the test
 * method one stack frame above. filterByConstants swaps Consts.NAME for the static final field's
 * value but leaves the instance field name as plain text.
 */
package eye.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ReflectUtilTest {

	static class Consts {
		static final String NAME = "v";
		String name = "x";
	}

	private static String marker() {
		// "marker" is the frame to match; the handle names the method that called marker.
		return ReflectUtil.getCallingMethodHandle("marker");
	}

	@Test
	void callingMethodHandleNamesFrameAfterMatch() {
		String handle = marker();
		assertTrue(handle.contains("callingMethodHandleNamesFrameAfterMatch"), handle);
	}

	@Test
	void filterByConstantsSkipsInstanceFields() {
		// "Consts.NAME" becomes "v", while "name" stays as written even though an instance field
		// of that name holds "x".
		assertEquals("v and name", ReflectUtil.filterByConstants("Consts.NAME and name", Consts.class));
	}
}
