package eye.util;

import eye.util.logging.Log;

import java.io.Serializable;

/** an object with stable clear string representation */
public abstract class NamedObject extends TypedObject implements Namable,
		PrettyPrintable, Serializable {

	private String name;

	public NamedObject() {

	}
	
	
	
	public NamedObject(String name)
	{
		setName(name);
	}

	/**
	 * renders the object through toPrettyString("\n", builder); returns
	 * "ERROR" if that fails. you cannot use this method inside an object's
	 * toPrettyString(String, StringBuilder) as infinite recursion will result
	 */
	public static String defaultPrettyString(PrettyPrintable o) {
		try {
			StringBuilder s = new StringBuilder();
			o.toPrettyString("\n", s);
			return s.toString();
		} catch (Throwable t) {
			Log.severe(t);
			return "ERROR";
		}
	}

	@Override
	public boolean equals(Object o) {
		if (o==null)
			return false;
		// A NamedObject counts as equal to a String holding its name, but String.equals never
		// returns true the other way, so this equality is not symmetric.
		if (o instanceof String)
			return o.equals(name);
		return super.equals(o);
	}

	@Override
	public String getLabel() {
		return name;
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Final, unlike setName, so subclasses that override setName still have an assignment that
	 * bypasses their override.
	 */
	public final void setRawName(String name) {
		this.name = name;
	}

	/**
	 * Final so subclasses customize output only through toPrettyString(String, StringBuilder); on
	 * failure the plain name from toString is returned.
	 */
	@Override
	public final String toPrettyString() {
		try {
			return defaultPrettyString(this);
		} catch (Throwable t) {
			Log.warning(t);
			return toString();
		}
	}

	@Override
	public void toPrettyString(String newline, StringBuilder s) {
		s.append(newline).append(toString());
	}

	@Override
	public String toString() {
		// May return null when no name has been set.
		return name;
	}
	

}
