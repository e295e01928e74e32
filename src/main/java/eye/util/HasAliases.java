package eye.util;

/** other names the object can be found by */
public interface HasAliases {

	/**
	 * Entries may be null; NamedMap skips them when indexing.
	 */
	String[] getAliases();
}
