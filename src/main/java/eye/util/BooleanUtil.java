package eye.util;

import org.apache.commons.lang3.BooleanUtils;

/**
 * Null input gives false from isTrue and null from toBooleanObject.
 */
public class BooleanUtil {

	/** true for "true", "yes", "on", "y", "t", "1" (any case) */
	public static boolean isTrue(String s) {
		return BooleanUtils.toBoolean(s);
	}

	/** TRUE or FALSE for the words isTrue knows and their opposites ("false", "no", ...), else null */
	public static Boolean toBooleanObject(String s) {
		return BooleanUtils.toBooleanObject(s);
	}
}
