package eye.util.charactoristic;

/** receives the outcome of an asynchronous call */
public interface Callback<T> {

	void call(T result);

	void onError(Throwable e);
}
