package eye.util;

import java.io.InputStream;
import java.net.URL;

/** class path resources, from the thread's context class loader or else the one that loaded this class */
public class ClassLoaderUtil {

	/**
	 * Null when no such resource is found.
	 */
	public static InputStream getResourceAsStream(String name) {
		return getClassLoader().getResourceAsStream(name);
	}

	public static URL getResourceAsURL(String name) {
		return getClassLoader().getResource(name);
	}

	private static ClassLoader getClassLoader() {
		// Prefer the context loader; fall back when the thread has none set.
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		return cl != null ? cl : ClassLoaderUtil.class.getClassLoader();
	}
}
