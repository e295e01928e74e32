package eye.client.connection;

import eye.transfer.EyeRecord;

/**
 * Receives the reply of an asynchronous request. The reply is stored in response before delivery;
 * run() delivers it on the rendering thread.
 */
public abstract class ClientResponse implements Runnable {
	public EyeRecord response;

	public abstract void onComplete(EyeRecord response);

	@Override
	public void run() {
		onComplete(response);
	}

	/** deliver on the rendering thread rather than the worker thread */
	public boolean useDispatchThread() {
		// Return false to deliver on the worker thread instead.
		return true;
	}
}
