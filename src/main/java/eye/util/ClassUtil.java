package eye.util;

public class ClassUtil {

	/** the simple class name; for an anonymous class that of the nearest named superclass */
	public static String getSimpleName(Object o) {
		Class<?> c = o.getClass();
		// Anonymous classes have empty simple names; Object always ends the loop.
		while (c.getSimpleName().isEmpty())
			c = c.getSuperclass();
		return c.getSimpleName();
	}
}
