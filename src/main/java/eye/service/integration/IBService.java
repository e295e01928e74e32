package eye.service.integration;

import eye.service.ServiceEnv;
import eye.service.ServiceUtil;
import eye.util.UserException;
import eye.util.logging.Log;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/** Interactive Brokers. */
public class IBService extends BrokerageService {
   /** host:port of the Interactive Brokers gateway, this machine unless -Dib.gateway says otherwise */
   public static final String GATEWAY = System.getProperty("ib.gateway", "localhost:4001");

   public static IBService get() {
      return ServiceUtil.requireService(IBService.class);
   }

   /**
    * connects to the user's Interactive Brokers session: logs in to the gateway with the user name
    * on the clipboard (Debug › Connect to IB puts it there)
    */
   public void connect() {
      // GATEWAY must be host:port; a missing or non-numeric port fails below and is reported as
      // unreachable.
      String[] address = GATEWAY.split(":");
      try (Socket socket = new Socket(address[0], Integer.parseInt(address[1]));
           BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
           PrintWriter out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8)) {
         // Clipboard content that is not text throws and ends up as the could-not-reach error.
         String user = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
         out.println("LOGIN " + user.trim());
         String answer = in.readLine();
         Log.config("IB gateway: " + answer, "brokerage");
         // The gateway answers one line; only a line starting with OK is a login, and null means
         // it closed the connection.
         if (answer == null || !answer.startsWith("OK"))
            throw new UserException("The Interactive Brokers gateway refused the login: " + answer, true);
         // Reports the text after the OK.
         ServiceEnv.report("Connected to Interactive Brokers: " + answer.substring(2).trim());
      } catch (UserException e) {
         // Rethrown as is, so a refusal is not wrapped as a reach failure.
         throw e;
      } catch (Exception e) {
         throw new UserException("Could not reach the Interactive Brokers gateway at " + GATEWAY, e);
      }
   }

   @Override
   protected void init() {
   }
}
