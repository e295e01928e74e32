/*
 * A marker interface with no methods; implementing it only tags a type.
 */
package eye.util;

public interface HasId {
}
