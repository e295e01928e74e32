package eye.util;

import java.util.LinkedHashMap;

/** a map keyed by name that keeps insertion order, e.g. the columns of a table row */
@SuppressWarnings("serial")
public class LinkedEyeMap<T> extends LinkedHashMap<String, T> {

	public T require(String key) {
		T t = get(key);
		// A key mapped to null counts as missing too.
		if (t == null)
			throw new IllegalStateException(key + " is missing from " + keySet());
		return t;
	}
}
