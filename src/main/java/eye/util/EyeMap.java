package eye.util;

import java.util.HashMap;

/** a map keyed by name */
@SuppressWarnings("serial")
public class EyeMap<T> extends HashMap<String, T> {
}
