/*
 * Maps each EyeType to the Java class its values have in a table; Float, Price and Percent share
 * Double, and all three date kinds share Date.
 */
package eye.client;

import eye.transfer.EyeType;

import java.util.Date;

/** Java classes of the values of each EyeType, for table rendering. */
public final class EyeTypeLinker {

	private EyeTypeLinker() {
	}

	public static Class<?> getType(EyeType type) {
		switch (type) {
		case Boolean:
			return Boolean.class;
		case Float:
		case Price:
		case Percent:
			return Double.class;
		case Integer:
			return Integer.class;
		case Long:
			return Long.class;
		case String:
			return String.class;
		case Date:
		case DateOnly:
		case DateTime:
			return Date.class;
		// Any EyeType not listed above falls back to Object.
		default:
			return Object.class;
		}
	}
}
