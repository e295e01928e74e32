package eye.util;

import org.apache.commons.lang3.StringUtils;

/** an object whose type is its class name without the type suffix, e.g. "PriceMapRef" is a "PriceMap" */
public abstract class TypedObject implements HasType {

	public abstract String getName();

	public String getLabel() {
		return getName();
	}

	@Override
	public String getType() {
		// With the default suffix the type is the simple class name.
		return StringUtils.removeEnd(getClass().getSimpleName(), getTypeSuffix());
	}

	protected String getTypeSuffix() {
		return "";
	}
}
