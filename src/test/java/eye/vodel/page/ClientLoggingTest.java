/*
 * Calls setupForClient twice, as a page reload does, then logs through the "eye" logger. It checks
 * that the message reaches the file named by getLogName and that exactly one RemoteHandler is
 * attached.
 */
package eye.vodel.page;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.logging.Handler;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

class ClientLoggingTest {

	@Test
	void reloadKeepsFileLoggingAndOneRemoteHandler() throws Exception {
		ClientLogging.setupForClient();
		ClientLogging.setupForClient(); // as on a page reload
		Logger eye = Logger.getLogger("eye");
		eye.info("logged after reload");
		// Flushes every handler so the file holds the record before it is read.
		for (Handler h : eye.getHandlers())
			h.flush();
		assertTrue(Files.readString(Path.of(ClientLogging.getLogName())).contains("logged after reload"));
		// A second setup must not add a second RemoteHandler; the count is taken by simple class
		// name.
		assertEquals(1, Arrays.stream(eye.getHandlers())
				.filter(h -> h.getClass().getSimpleName().equals("RemoteHandler")).count());
	}
}
