/*
 * Checks that an EyeRef built with a type and a label keeps that label as its handle, and that two
 * id-less refs of one type collapse in a set.
 */
package eye.page.stock;

import static org.junit.jupiter.api.Assertions.assertEquals;

import eye.transfer.EyeType;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

class EyeRefTest {

	@Test
	void labelGivenWithTypeIsKept() {
		EyeRef ref = new EyeRef(EyeType.macro, "Growth");
		assertEquals("Growth", ref.getLabel());
		assertEquals("macro", ref.recordName);
		assertEquals("Growth", ref.toHandle());
	}

	@Test
	void equalRefsWithoutIdHashAlike() {
		Set<EyeRef> set = new HashSet<>();
		set.add(new EyeRef(EyeType.macro));
		set.add(new EyeRef(EyeType.macro));
		assertEquals(1, set.size());
	}
}
