package eye.util.collection;

import java.util.List;

public class ArrayUtil {

	public static double[] toDoubleArray(List<Double> list) {
		// Unboxes each element; a null element throws NullPointerException.
		return list.stream().mapToDouble(Double::doubleValue).toArray();
	}

	/** a new modifiable list of the items */
	public static List<String> toList(String[] items) {
		return ListUtil.create(items);
	}
}
