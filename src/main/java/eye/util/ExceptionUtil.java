package eye.util;

import eye.util.logging.Log;

import java.lang.reflect.InvocationTargetException;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.jsoup.nodes.Entities;

public class ExceptionUtil {

	/** the innermost cause, or t itself when it has none */
	public static Throwable getRootCause(Throwable t) {
		Throwable root = ExceptionUtils.getRootCause(t);
		// Falls back to t when the library gives null for a throwable without a cause.
		return root == null ? t : root;
	}

	/** true if t or one of its causes is a cause */
	public static boolean isCauseOf(Throwable t, Class<? extends Throwable> cause) {
		// Also matches subclasses of cause, anywhere in the cause chain.
		return ExceptionUtils.indexOfType(t, cause) != -1;
	}

	/** for a value a switch or type test does not handle: use as "throw throwUnsupported(x)" */
	public static RuntimeException throwUnsupported(Object value) {
		// Returned, not thrown, so "throw" at the call site ends the branch for the compiler.
		return new UnsupportedOperationException(value == null ? "null" : value + " (" + value.getClass().getName() + ")");
	}

	/** rethrows e when assertions are enabled, and otherwise only logs it */
	public static void throwWhenAssert(Exception e) {
		boolean asserts = false;
		// The assignment runs only when assertions are enabled.
		assert asserts = true;
		if (asserts)
			throw wrap(e);
		Log.warning(e);
	}

	public static String toHTMLWithStackTrace(Throwable t) {
		// Escaped so angle brackets in messages do not become markup.
		return "<pre>" + Entities.escape(toStringWithStackTrace(t)) + "</pre>";
	}

	public static String toStringWithStackTrace(Throwable t) {
		return ExceptionUtils.getStackTrace(t);
	}

	/**
	 * t as an unchecked exception, for "throw wrap(e)": runtime exceptions are returned as they are,
	 * the target of an InvocationTargetException is unwrapped, errors are rethrown.
	 */
	public static RuntimeException wrap(Throwable t) {
		// Reflection wraps the real failure; unwrap so callers see it.
		if (t instanceof InvocationTargetException && t.getCause() != null)
			t = t.getCause();
		if (t instanceof RuntimeException)
			return (RuntimeException) t;
		if (t instanceof Error)
			throw (Error) t;
		// Checked exceptions are wrapped with the original as cause.
		return new RuntimeException(t);
	}
}
