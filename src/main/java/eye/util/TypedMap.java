package eye.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/** items by their type (HasType.getType) */
public class TypedMap<T extends HasType> implements Iterable<T> {

	private final Map<String, T> map = new HashMap<>();

	public void clear() {
		map.clear();
	}

	public T get(String type) {
		return map.get(type);
	}

	public Map<String, T> getMap() {
		// The live backing map: changes through it change this TypedMap.
		return map;
	}

	@Override
	public Iterator<T> iterator() {
		// Order follows the HashMap, not insertion order.
		return map.values().iterator();
	}

	public Set<String> keySet() {
		return map.keySet();
	}

	/** stores item under its type, replacing any item of that type */
	public void put(T item) {
		map.put(item.getType(), item);
	}

	/** removes item if it is the one stored under its type */
	public void remove(T item) {
		map.remove(item.getType(), item);
	}

	/**
	 * The item for a type name, or for any other key the item stored under the simple name of its
	 * class or of the nearest superclass that has one. Throws if there is none.
	 */
	public T require(Object key) {
		T t = null;
		// A String is always a type name, never matched by its own class.
		if (key instanceof String)
			t = map.get(key);
		else
			for (Class<?> c = key.getClass(); t == null && c != null; c = c.getSuperclass())
				t = map.get(c.getSimpleName());
		if (t == null)
			throw new IllegalStateException("Nothing for " + key + " in " + map.keySet());
		return t;
	}
}
