/*
 * Wraps an insertion-ordered map from string keys to values, read from and written to YAML through
 * EyeYaml. Typed getters cast or convert stored values on read, so a value of the wrong type fails
 * with ClassCastException at the getter, not when it is set. Equality and hash depend on the exact
 * class and the map contents.
 */
package eye.transfer;

import eye.page.stock.EyeRef;
import eye.util.Namable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Ordered key/value record sent to and from the server. id, name, label and description are
 * ordinary keys.
 */
public class EyeRecord implements Namable {
	private static final List<String> HEADER = List.of("id", "name", "label", "description");

	/**
	 * Package visible so EyeYaml can read and fill the map directly; insertion order is the order
	 * keys are written.
	 */
	final LinkedHashMap<String, Object> map = new LinkedHashMap<>();

	public static EyeRecord load(String yaml) {
		return new EyeYaml().loadRecord(yaml);
	}

	public Object get(String key) {
		return map.get(key);
	}

	@SuppressWarnings("unchecked")
	public <T> T get(String key, T defaultValue) {
		Object o = map.get(key);
		// Unchecked cast: a wrong T fails only where the caller uses the result. A missing key and
		// a stored null both give the default.
		return o == null ? defaultValue : (T) o;
	}

	public String getDescription() {
		return (String) get("description");
	}

	public double getDouble(String key, double defaultValue) {
		Number n = (Number) get(key);
		return n == null ? defaultValue : n.doubleValue();
	}

	/** a copy, so the record may change while the entries are walked */
	public List<Map.Entry<String, Object>> getEntries() {
		return new ArrayList<>(map.entrySet());
	}

	public Long getId() {
		// Any Number is accepted, e.g. an Integer 7 read from !int comes back as 7L.
		Number n = (Number) get("id");
		return n == null ? null : n.longValue();
	}

	public String getLabel() {
		return (String) get("label");
	}

	public String getName() {
		return (String) get("name");
	}

	/** page data, as opposed to the header keys id, name, label and description */
	public boolean isData(String key) {
		return map.containsKey(key) && !HEADER.contains(key);
	}

	public boolean isRef(String key) {
		return get(key) instanceof EyeRef;
	}

	public void remove(String key) {
		map.remove(key);
	}

	public Object require(String key) {
		Object o = map.get(key);
		// A key mapped to null fails here just like a missing key.
		if (o == null)
			throw new IllegalStateException("Record should contain " + key + " but has " + map.keySet());
		return o;
	}

	public void set(String key, Object value) {
		map.put(key, value);
	}

	public void setDescription(String description) {
		set("description", description);
	}

	public void setId(Long id) {
		set("id", id);
	}

	public void setLabel(String label) {
		set("label", label);
	}

	public void setName(String name) {
		set("name", name);
	}

	@Override
	public String toHandle() {
		// Null only when both label and name are unset.
		return getLabel() != null ? getLabel() : getName();
	}

	public String toPrettyString() {
		return toYaml();
	}

	public String toYaml() {
		return new EyeYaml().dump(this);
	}

	@Override
	public boolean equals(Object o) {
		// Exact class match, so an EyeData and an EyeRecord with equal maps are not equal.
		return o != null && o.getClass() == getClass() && map.equals(((EyeRecord) o).map);
	}

	@Override
	public int hashCode() {
		return map.hashCode();
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + map.keySet();
	}
}
