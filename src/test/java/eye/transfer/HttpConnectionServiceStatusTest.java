/*
 * Runs the JDK HttpServer on a loopback port picked by the system and points a
 * HttpConnectionService subclass at it, so the connection gets replies with chosen statuses and
 * bodies. Before each test, start() registers three contexts, installs a ServiceEnv whose
 * connection service is that subclass, and starts an auth service with demo credentials and then
 * the connection. The tests check that a 411 becomes an expected UserException carrying the body,
 * a 510 is retried, and the user name goes in a header rather than the query. They also check that
 * a put body keeps characters outside Latin-1. The last test uses a raw ServerSocket that resets
 * the first connection.
 */
package eye.transfer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eye.service.AuthService;
import eye.service.ConnectionService;
import eye.service.ServiceEnv;
import eye.util.UserException;
import eye.util.logging.Log;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/** the statuses the stand-in server has no request for, answered by a server of the test */
class HttpConnectionServiceStatusTest {
	/**
	 * Created and started anew before each test, and stopped after it.
	 */
	HttpServer server;
	Connection connection;
	/**
	 * Counts requests to /busy: the first gets 510, every later one 200.
	 */
	final AtomicInteger tries = new AtomicInteger();
	/**
	 * Filled in by the /seen handler with what the request carried, then read by the tests after
	 * the call returns.
	 */
	String query, user, body;

	static class TestAuthService extends AuthService {
	}

	class Connection extends HttpConnectionService {
		@Override
		protected String computeAddress() {
			// Read from the server on each call, because port 0 leaves the choice of port to the
			// system.
			return "http://localhost:" + server.getAddress().getPort() + "/";
		}
	}

	@BeforeEach
	void start() throws IOException {
		// not a @TempDir: the log's saving thread may still write there after the test
		Log.loggingDir = new File("target/test-logs");
		// Port 0 picks a free port, and backlog 0 takes the system default. Only loopback is
		// bound.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// The 411 body is the text the test expects as the user's message.
		server.createContext("/expected", exchange -> reply(exchange, 411, "Please pick a ticker first"));
		server.createContext("/busy", exchange -> {
			// The first hit answers 510; the retry gets 200 with "done: true", which the test
			// reads back as the value true under "done".
			if (tries.incrementAndGet() == 1)
				reply(exchange, 510, "busy");
			else
				reply(exchange, 200, "done: true");
		});
		server.createContext("/seen", exchange -> {
			query = exchange.getRequestURI().getRawQuery();
			user = exchange.getRequestHeaders().getFirst("userName");
			// The whole body is read as UTF-8, so the put test can compare characters outside
			// Latin-1.
			body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			reply(exchange, 200, "done: true");
		});
		server.start();
		connection = new Connection();
		ServiceEnv env = new ServiceEnv() {
			@Override
			public ConnectionService ensureConnectionService() {
				return connection;
			}

			@Override
			protected void doNextWaitCheck() {
			}
		};
		ServiceEnv.getter = null;
		ServiceEnv.setEnv(env);
		AuthService auth = env.putService(new TestAuthService());
		auth.setUserName("demo");
		auth.setPassword("demo-pass");
		auth.start(env);
		connection.start(env);
	}

	@AfterEach
	void stop() {
		// A delay of 0 stops the server at once, without waiting for open exchanges.
		server.stop(0);
	}

	/**
	 * Sends the status with the exact byte length as the fixed body length, writes the body, and
	 * closes the exchange.
	 */
	private static void reply(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	@Test
	void expectedErrorBecomesUserMessage() {
		// The cast passes a null varargs array, not an array holding one null.
		UserException e = assertThrows(UserException.class, () -> connection.get("expected", (Object[]) null));
		assertEquals("Please pick a ticker first", e.getMessage());
		// The exception is flagged as expected, as opposed to a failure of the connection.
		assertTrue(e.expected);
	}

	@Test
	void tryAgainIsRetried() {
		// The call returns the 200 reply, and two requests reached the server: the 510 and its
		// retry.
		assertEquals(true, connection.get("busy", (Object[]) null).get("done"));
		assertEquals(2, tries.get());
	}

	@Test
	void credentialsStayOutOfTheAddress() {
		connection.get("seen", "id", 7);
		// The query holds only id=7, while the user name arrives in the userName header.
		assertEquals("id=7", query);
		assertEquals("demo", user);
	}

	@Test
	void putBodyKeepsCharactersOutsideLatin1() {
		// The euro sign lies outside Latin-1, so it only survives if the body is sent in a charset
		// that can hold it.
		connection.put("seen", "note: 5 \u20ac", null);
		assertEquals("note: 5 \u20ac", body);
	}

	@Test
	void putRetriedAfterConnectionResetGivesTheRetrysReply() throws Exception {
		// A raw socket server on a free loopback port, to act below the HTTP level.
		try (ServerSocket raw = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
			new Thread(() -> {
				try {
					// First connection: read the request, then close with SO_LINGER 0, which sends
					// a TCP reset instead of a normal close.
					Socket reset = raw.accept();
					reset.getInputStream().read(new byte[8192]);
					reset.setSoLinger(true, 0);
					reset.close();
					// The second connection gets a hand-written 200 whose Content-Length of 10 is
					// the length of "done: true".
					try (Socket second = raw.accept()) {
						second.getInputStream().read(new byte[8192]);
						second.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 10\r\n\r\ndone: true".getBytes());
					}
				} catch (IOException e) {
				}
			}).start();
			// callConnect must return the second connection's body, which shows the put was sent
			// again after the reset.
			assertEquals("done: true", connection.callConnect("http://localhost:" + raw.getLocalPort() + "/put", "a: 1",
					HttpConnectionService.Type.put, new HashMap<>(), 0));
		}
	}
}
