package eye.util;

/**
 * Implementations signal failure by throwing, not by a return value.
 */
public interface Validatable {

	/** throws ValidationException when the object is not valid */
	void validate();
}
