/*
 * Checks indexOfCutPoint. In "abcdef.gh" between 0 and 3 there is no cut point, which gives -1. In
 * "ab.cdef" up to 6 it finds the dot at index 2.
 */
package eye.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class HtmlUtilTest {

	@Test
	void noCutPointBeforeEndGivesMinusOne() {
		assertEquals(-1, HtmlUtil.indexOfCutPoint("abcdef.gh", 0, 3));
		assertEquals(2, HtmlUtil.indexOfCutPoint("ab.cdef", 0, 6));
	}
}
