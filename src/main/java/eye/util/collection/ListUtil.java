package eye.util.collection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public class ListUtil {

	@SuppressWarnings("rawtypes")
	public static final List EMPTY_LIST = Collections.EMPTY_LIST;

	public static void assertNoDuplicates(String what, List<?> list) {
		// Checked only with assertions enabled; elements are compared by equals and hashCode.
		assert new HashSet<>(list).size() == list.size() : what + " has duplicates: " + list;
	}

	/** a new modifiable list of the items */
	@SafeVarargs
	public static <T> List<T> create(T... items) {
		// Copied into an ArrayList because Arrays.asList cannot grow.
		return new ArrayList<>(Arrays.asList(items));
	}

	/** a new modifiable list of the strings */
	public static List<String> createArray(String... items) {
		return create(items);
	}

	public static boolean hasContent(List<?> list) {
		return list != null && !list.isEmpty();
	}

	/** reverses list in place and returns it */
	public static <T> List<T> reverse(List<T> list) {
		Collections.reverse(list);
		return list;
	}

	public static int[] toIntArray(List<Integer> list) {
		// A null element throws NullPointerException.
		return list.stream().mapToInt(Integer::intValue).toArray();
	}
}
