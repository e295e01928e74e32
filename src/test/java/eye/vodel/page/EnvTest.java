/*
 * Puts into the Env a NavService whose init does nothing, fills its refs by hand with one node
 * labelled "Growth" under id 7, and checks that getLabelForId(7) returns that label.
 */
package eye.vodel.page;

import static org.junit.jupiter.api.Assertions.assertEquals;

import eye.page.stock.LoadTreeVodel;
import eye.page.stock.NavService;
import eye.transfer.EyeType;

import java.util.LinkedHashMap;

import org.junit.jupiter.api.Test;

class EnvTest {

	/** a nav service whose refs the test fills, in place of loading them */
	static class StubNavService extends NavService {
		@Override
		protected void init() {
		}
	}

	@Test
	void labelForIdIsTheNodesLabel() {
		NavService nav = Env.get().putService(new StubNavService());
		// A new map replaces refs, so nothing left from init or from earlier tests matters.
		nav.refs = new LinkedHashMap<>();
		nav.refs.put(7L, new LoadTreeVodel.LoadNode("Growth", 7L, EyeType.macro, null, null));
		// The id is passed as the int 7 while the key was stored as 7L, and the label is still
		// found.
		assertEquals("Growth", Env.get().getLabelForId(7));
	}
}
