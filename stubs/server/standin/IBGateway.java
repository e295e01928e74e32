package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the Interactive Brokers gateway that IBService.connect logs in to (-Dib.gateway,
 * localhost:4001 by default): a line "LOGIN <user>" is answered "OK <user> connected" for a known
 * user (the arguments after the port, sampleuser01 by default) and "ERROR ..." otherwise.
 */
public class IBGateway {
	private final ServerSocket socket;
	private final List<String> users;

	public IBGateway(int port, List<String> users) throws IOException {
		socket = new ServerSocket(port, 0, InetAddress.getLoopbackAddress());
		this.users = users;
	}

	public static void main(String[] args) throws IOException {
		List<String> users = args.length > 1 ? Arrays.asList(args).subList(1, args.length) : List.of("sampleuser01");
		IBGateway gateway = new IBGateway(args.length > 0 ? Integer.parseInt(args[0]) : 4001, users);
		System.out.println("Stand-in IB gateway on -Dib.gateway=localhost:" + gateway.getPort() + " for " + users);
		gateway.run();
	}

	public int getPort() {
		return socket.getLocalPort();
	}

	/** answers one login per connection until the socket is closed */
	public void run() {
		while (!socket.isClosed())
			try (Socket s = socket.accept();
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
					PrintWriter out = new PrintWriter(s.getOutputStream(), true, StandardCharsets.UTF_8)) {
				String line = in.readLine();
				String user = line != null && line.startsWith("LOGIN ") ? line.substring(6).trim() : null;
				out.println(user == null ? "ERROR expected LOGIN <user>"
						: users.contains(user) ? "OK " + user + " connected" : "ERROR unknown user " + user);
				System.out.println("IB gateway: " + line);
			} catch (IOException e) {
				if (!socket.isClosed())
					e.printStackTrace();
			}
	}

	public void stop() throws IOException {
		socket.close();
	}
}
