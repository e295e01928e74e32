/*
 * Checks that UNIT_FORMAT parses "2k" as 2000. It also checks that NiceScale.calcFencePosts over
 * twenty values, nineteen of them 1 and one 2, gives a nice min of 1 below a nice max of 2.
 */
package eye.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class NumberUtilTest {

	@Test
	void unitFormatParsesText() throws Exception {
		assertEquals(2000.0, NumberUtil.UNIT_FORMAT.parse("2k").doubleValue());
	}

	@Test
	void fencePostsOfRepeatedValuesKeepMinBelowMax() {
		double[] vals = new double[20];
		Arrays.fill(vals, 1);
		vals[19] = 2;
		NumberUtil.NiceScale scale = NumberUtil.NiceScale.calcFencePosts(6, vals, true);
		assertEquals(1, scale.getNiceMin(), 1e-9);
		assertEquals(2, scale.getNiceMax(), 1e-9);
	}
}
