/*
 * Logs in through EqClientAuthService against a PlayServer started for the class, checking the
 * account a known user receives and that a wrong password throws LoginEx and clears the stored
 * name and password. Each login call builds a fresh StandinEnv, installs it as the global
 * environment, and starts the connection service before the auth service that logs in over it.
 */
package eye.client.service.stock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import eye.EyeInfo;
import eye.client.connection.ClientConnectionService;
import eye.service.ConnectionService;
import eye.service.ServiceEnv;
import eye.util.LoginEx;
import eye.util.logging.Log;

import java.io.File;
import java.io.IOException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.PlayServer;

/** logs in against the stand-in server */
class EqClientAuthServiceTest {
	static PlayServer server;

	/** its own preferences node, so the tests leave the stored login alone */
	static class StandinAuthService extends EqClientAuthService {
	}

	/**
	 * An environment whose ensureConnectionService always returns its own ClientConnectionService
	 * and whose doNextWaitCheck does nothing.
	 */
	static class StandinEnv extends ServiceEnv {
		final ClientConnectionService connection = new ClientConnectionService();

		@Override
		public ConnectionService ensureConnectionService() {
			return connection;
		}

		@Override
		protected void doNextWaitCheck() {
		}
	}

	@BeforeAll
	static void startServer() throws IOException {
		// The testing flag and the log directory are set before the server starts.
		EyeInfo.TESTING = true;
		// not a @TempDir: the log's saving thread may still write there after the test
		Log.loggingDir = new File("target/test-logs");
		server = new PlayServer(0);
		server.start();
		// getPort gives the port the server actually bound, so the client's requests go to this
		// local server.
		ClientConnectionService.PLAY_URL = "http://localhost:" + server.getPort() + PlayServer.PLAY;
	}

	@AfterAll
	static void stopServer() {
		server.stop();
	}

	private static EqClientAuthService login(String user, String password) {
		StandinEnv env = new StandinEnv();
		// The getter is cleared before setEnv, so each login installs its own new environment.
		ServiceEnv.getter = null;
		ServiceEnv.setEnv(env);
		EqClientAuthService auth = env.putService(new StandinAuthService());
		auth.setUserName(user);
		auth.setPassword(password);
		env.connection.start(env);
		auth.start(env);
		return auth;
	}

	@Test
	void knownUserGetsAccount() {
		EqClientAuthService auth = login("demo", "demo-pass");
		assertEquals("Demo User", auth.myAccount.recordLabel);
		assertEquals(201L, auth.getUserTearSheet().recordId);
		assertFalse(auth.adminAccount);
	}

	@Test
	void wrongPasswordIsRefusedAndCleared() {
		LoginEx e = assertThrows(LoginEx.class, () -> login("demo", "wrong"));
		assertEquals("Sorry, that user name and password are not known", e.getMessage());
		// get() returns the service registered in the environment that the failed login installed.
		assertNull(EqClientAuthService.get().getUserName());
		assertNull(EqClientAuthService.get().getPassword());
	}
}
