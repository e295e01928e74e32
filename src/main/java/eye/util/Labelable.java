/*
 * Implementing objects supply their label as a string through getLabel.
 */
package eye.util;

public interface Labelable {

	String getLabel();
}
