package eye.util.collection;

import java.util.HashMap;
import java.util.Map;

public class MapUtil {

	/** a new modifiable map holding one entry */
	public static Map<String, String> create(String key, String value) {
		// A HashMap, so callers may add entries and a null value is allowed.
		Map<String, String> map = new HashMap<>();
		map.put(key, value);
		return map;
	}
}
