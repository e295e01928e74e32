package eye.util.charactoristic;

/** a Callable that throws no checked exception */
public interface Returnable<T> {

	/**
	 * Only unchecked exceptions can escape, unlike Callable.call.
	 */
	T call();
}
