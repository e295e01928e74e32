package eye.util;

/** the type is the key under which a TypedMap stores the object */
public interface HasType {

	/**
	 * Must not change while stored: TypedMap removes by this key.
	 */
	String getType();
}
