package eye.util;

public interface PrettyPrintable {

	default String toPrettyString() {
		StringBuilder s = new StringBuilder();
		toPrettyString("\n", s);
		return s.toString();
	}

	/** appends a readable rendering; every line starts with newline (which may carry an indent) */
	void toPrettyString(String newline, StringBuilder s);
}
