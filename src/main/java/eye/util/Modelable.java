package eye.util;

import java.lang.reflect.Field;

import org.apache.commons.lang3.reflect.FieldUtils;

/**
 * implement this on any model object, and your life will be happy
 * everywhere.
 * 
 */
public interface Modelable extends Namable, Validatable {

	/**
	 * human readable description xml compatible only...no html, not null
	 */
	String getDescription();

	/**
	 * guaranteed to be a unique identifier for this object (typically a
	 * db record id)
	 */
	long getId();

	/**
	 * a pseudo-property setter...will set the property only if it is valid,
	 * otherwise it will be ignored.
	 * 
	 */
	void set(String property, Object value);

	void setDescription(String description);

	void setLabel(String name);
	
	/**
	 * return the specified property from this object, using just it's name.
	 * Assumes directe field access
	 */
	default <Z> Z get(String property) {
		Field f;
		try {
			f = FieldUtils.getField(this.getClass(),property,true);
			assert f!= null;
			f.setAccessible(true);
			// The cast is unchecked, so a wrong Z shows up as a ClassCastException at the caller.
			return (Z) f.get(this);
		} catch (Exception e) {
			throw new RuntimeException("could not get "+property+" from "+this.getClass().getSimpleName(),e);
		}
	}
}
