/*
 * Starts the client application. main keeps the arguments, uses the first one as the play URL, and
 * sets the TradeKing login flag when any argument is "tradeking" or the tradeking.login property
 * is "default". It then sets up client logging, logs the JVM input arguments and runs a
 * HoldingPage. launchNewCopy starts another JVM on this class with the same arguments, so main
 * must run first to fill ARGS.
 */
package eye.page.museum.vis;

import eye.client.connection.ClientConnectionService;
import eye.page.stock.HoldingPage;
import eye.page.stock.LoginPage;
import eye.util.logging.Log;
import eye.vodel.page.ClientLogging;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class EquitiesLab extends HoldingPage {

  public static String[] ARGS;

  public static void launchNewCopy() {
    final String jvmArgs = "-noverify  -Xshare:off  -Xms30m -Xmx512m -ea   " +
        "-Dawt.useSystemAAFontSettings=on   " +
        "-Dswing.aatext=true -XX:-OmitStackTraceInFastThrow  " +
        "-Dswing.defaultlaf=de.javasoft.plaf.synthetica.SyntheticaBlueLightLookAndFeel";
    // The child uses the java executable under java.home, which is the same runtime as the current
    // process.
    String jvm = System.getProperty("java.home") + File.separator
        + "bin" + File.separator + "java";

    String classpath = System.getProperty("java.class.path");
    List<String> command = new ArrayList<String>();
    command.add(jvm);
    // Splitting on runs of whitespace turns the option string into separate arguments, so the
    // doubled spaces create no empty entries.
    command.addAll(Arrays.asList(jvmArgs.split("\\s+")));
    command.add(EquitiesLab.class.getName());
    command.addAll(Arrays.asList(ARGS));
    ProcessBuilder builder = new ProcessBuilder(command);
    Map<String, String> environ = builder.environment();
    // The classpath reaches the child through the CLASSPATH environment variable rather than a -cp
    // argument.
    environ.put("CLASSPATH", classpath);

    try {
      // The child process is started and not waited on; a start failure is only logged.
      builder.start();
    } catch (IOException e) {
      Log.severe(e);
    }
  }

  public static void main(String... args) {
    ARGS = args;
    if (args.length > 0)
      ClientConnectionService.PLAY_URL = args[0];
    // ONLY FOR TRADEKING MODE
    if (args.length > 0) {
      for (String arg : args) {
        if ("tradeking".equals(arg)) {
          eye.page.stock.LoginPage.USE_TRADE_KING = true;
          break;
        }
      }
    }
    ClientLogging.setupForClient();
    if (System.getProperty("tradeking.login", "optional").equals("default"))
      LoginPage.USE_TRADE_KING = true;
    final List<String> aArgs = ManagementFactory.getRuntimeMXBean().getInputArguments();
    Log.info("Starting client with vm args:" + aArgs);
    new HoldingPage().run();
  }

}
