/*
 * Each public method returns true on the first route that works. Any Throwable from Desktop is
 * logged and turned into false so that the command fallback still runs. The fallback picks an
 * opener by operating system.
 */
package eye.util.swing;

import eye.util.logging.Log;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.SystemUtils;

/**
 * Opens files and URIs through java.awt.Desktop, falling back to
 * platform-specific commands.
 */
public class LaunchUtil {

	private LaunchUtil() {
	}

	public static boolean browse(URI uri) {
		if (browseDESKTOP(uri)) return true;
		if (openSystemSpecific(uri.toString())) return true;
		return false;
	}

	public static boolean edit(File file) {
		if (editDESKTOP(file)) return true;
		if (openSystemSpecific(file.getPath())) return true;
		return false;
	}

	public static boolean open(File file) {
		if (openDESKTOP(file)) return true;
		if (openSystemSpecific(file.getPath())) return true;
		return false;
	}

	/**
	 * Both unsupported cases are logged at info level under the "file" tag, whereas the edit and
	 * open variants return false silently.
	 */
	private static boolean browseDESKTOP(URI uri) {
		try {
			if (!Desktop.isDesktopSupported()) {
				Log.info("Platform is not supported.", "file");
				return false;
			}

			if (!Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
				Log.info("BROWSE is not supported.", "file");
				return false;
			}

			Desktop.getDesktop().browse(uri);
			return true;
		} catch (Throwable t) {
			Log.warning(t);
		}

		return false;
	}

	private static boolean editDESKTOP(File file) {
		try {
			if (!Desktop.isDesktopSupported()) {
				return false;
			}

			if (!Desktop.getDesktop().isSupported(Desktop.Action.EDIT)) {
				return false;
			}

			Desktop.getDesktop().edit(file);
			return true;
		} catch (Throwable t) {
			Log.warning(t);
		}

		return false;
	}

	/**
	 * Reads GDMSESSION case-insensitively, so "ubuntu-gnome" counts as GNOME; an unset variable
	 * means no.
	 */
	private static boolean isGNOME() {
		String gdmSession = System.getenv("GDMSESSION");
		if (gdmSession == null) {
			return false;
		}
		return gdmSession.toLowerCase().contains("gnome");
	}

	private static boolean isKDE() {
		String gdmSession = System.getenv("GDMSESSION");
		if (gdmSession == null) {
			return false;
		}
		return gdmSession.toLowerCase().contains("kde");
	}

	/**
	 * Any non-empty XDG_SESSION_ID counts as an XDG session.
	 */
	private static boolean isXDG() {
		String xdgSession = System.getenv("XDG_SESSION_ID");
		if (xdgSession == null) {
			return false;
		}
		return !xdgSession.isEmpty();
	}

	private static boolean openDESKTOP(File file) {
		try {
			if (!Desktop.isDesktopSupported()) {
				return false;
			}

			if (!Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
				return false;
			}

			Desktop.getDesktop().open(file);
			return true;
		} catch (Throwable t) {
			Log.warning("Error using desktop open.", t);
		}

		return false;
	}

	/**
	 * On Linux, the opener matching the detected session runs first, then kde-open and gnome-open
	 * are tried regardless of session, so one opener may run twice. macOS uses open. No command
	 * runs on Windows, and the result is false when no opener succeeds.
	 */
	private static boolean openSystemSpecific(String what) {
		if (SystemUtils.IS_OS_LINUX) {
			if (isXDG() && runCommand("xdg-open", "%s", what)) return true;
			if (isKDE() && runCommand("kde-open", "%s", what)) return true;
			if (isGNOME() && runCommand("gnome-open", "%s", what)) return true;

			if (runCommand("kde-open", "%s", what)) return true;
			if (runCommand("gnome-open", "%s", what)) return true;
		}

		if (SystemUtils.IS_OS_MAC) {
			if (runCommand("open", "%s", what)) return true;
		}

		if (SystemUtils.IS_OS_WINDOWS) {
		}

		return false;
	}

	/**
	 * Each space-separated token of args is a format pattern filled with the target, and the
	 * target stays one array element even if it contains spaces. For example, ("xdg-open", "%s",
	 * "/tmp/a b.png") gives ["xdg-open", "/tmp/a b.png"]. A null args yields just the command.
	 */
	private static String[] prepareCommand(String command, String args, String file) {
		List<String> parts = new ArrayList<String>();
		parts.add(command);

		if (args != null) {
			for (String s : args.split(" +")) {
				parts.add(String.format(s, file).trim());
			}
		}

		return parts.toArray(new String[parts.size()]);
	}

	/**
	 * An IOException from exec, such as a missing program, means false, so openSystemSpecific
	 * moves on to the next opener.
	 */
	private static boolean runCommand(String command, String args, String file) {
		String[] parts = prepareCommand(command, args, file);

		try {
			Process p = Runtime.getRuntime().exec(parts);
			if (p == null) {
				return false;
			}

			try {
				// Waits for the process to exit; status 0 counts as success and any other status as
				// failure. An interruption or other error while waiting is assumed to mean the
				// opener is still running and counts as success.
				p.waitFor();

				if (p.isAlive()) {
					return true;
				}

				int retval = p.exitValue();
				if (retval == 0) {
					return true;
				} else {
					Log.severe("Process ended with  " + retval);
					return false;
				}
			} catch (Throwable t) {
				Log.warning(t);
				return true;
			}
		} catch (IOException e) {
			Log.warning(e);
			return false;
		}
	}

}
