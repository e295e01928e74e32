/*
 * Builds a home page whose rendering service is a mock and points mock.data at a YAML file, then
 * checks that the Explorer tree's screens group and its first record come from that data. close
 * undoes the global state the test sets: Env, ServiceEnv.getter, the property and TESTING.
 */
package eye.page.stock;

import static org.junit.jupiter.api.Assertions.assertEquals;

import eye.EyeInfo;
import eye.service.ServiceEnv;
import eye.transfer.EyeType;
import eye.vodel.common.screen.controltree.ControlNode;
import eye.vodel.page.Env;
import eye.vodel.service.MockRenderingService;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** the home page in offline mode: the mock services answer from a YAML file, no server runs */
class HoldingPageOfflineTest {
	/**
	 * Captured when the instance is built, so close can restore the value after the test sets it
	 * to true.
	 */
	boolean testing = EyeInfo.TESTING;

	@AfterEach
	void close() {
		Env.clear();
		Env.get().close();
		ServiceEnv.getter = null;
		System.clearProperty("mock.data");
		EyeInfo.TESTING = testing;
	}

	@Test
	void explorerFromMockData() {
		EyeInfo.TESTING = true;
		System.setProperty("mock.data", "src/test/resources/offline-data.yaml.txt");
		Env.clear();
		Env.setPage(new HoldingPage() {
			@Override
			protected void conf(Env env, Mode mode) {
				super.conf(env, mode);
				env.setRenderingService(new MockRenderingService());
			}
		});
		ControlNode root = (ControlNode) NavService.get().ensureHome().source.getRoot();
		ControlNode screens = (ControlNode) root.getChildAt(0);
		assertEquals(EyeType.pickFilter.label(), screens.getName());
		// The first record inside the first subgroup of the screens group.
		assertEquals("Cheap Stocks", ((ControlNode) ((ControlNode) screens.getChildAt(0)).getChildAt(0)).getName());
	}
}
