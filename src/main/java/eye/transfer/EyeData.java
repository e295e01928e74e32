package eye.transfer;

/** A named sub-record, such as a strategy or a summary entry. */
public class EyeData extends EyeRecord {

	/**
	 * The name key is always stored, even with a null value, and it counts in equals.
	 */
	public EyeData(String name) {
		setName(name);
	}
}
