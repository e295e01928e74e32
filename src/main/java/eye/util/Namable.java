package eye.util;

/** has a stable name (the key in a NamedMap) and a short human readable handle */
public interface Namable {

	String getName();

	/**
	 * Defaults to the name; override for a shorter handle.
	 */
	default String toHandle() {
		return getName();
	}
}
