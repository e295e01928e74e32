package eye.swing;

import eye.service.ServiceEnv;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;
import javax.swing.Timer;

/**
 * Runs doInBackground off the event thread, then done on it; a failure in either goes to
 * handleThrowable instead of done. cleanup runs at the end in every case.
 */
public abstract class EyeWorker {
	private SwingWorker<Object, Object> worker;

	public void cancel() {
		if (worker != null)
			worker.cancel(true);
	}

	/** hook run on the event thread after done or handleThrowable */
	public void cleanup() {
	}

	public void execute() {
		// A SwingWorker runs only once, so each execute makes a new one; cancel reaches only the
		// latest.
		worker = new SwingWorker<Object, Object>() {
			@Override
			protected Object doInBackground() {
				EyeWorker.this.doInBackground();
				return null;
			}

			@Override
			protected void done() {
				// SwingWorker calls done on the event thread, so done, handleThrowable and cleanup
				// all run there.
				finish(this);
			}
		};
		worker.execute();
	}

	/** starts after delay milliseconds */
	public void execute(int delay) {
		if (delay <= 0) {
			execute();
			return;
		}
		// The timer fires on the event thread, so execute is called from there.
		Timer t = new Timer(delay, e -> execute());
		t.setRepeats(false);
		t.start();
	}

	public boolean isInProgress() {
		return worker != null && !worker.isDone();
	}

	protected abstract void doInBackground();

	protected void done() {
	}

	protected void handleThrowable(Throwable t) {
		ServiceEnv.report(t);
	}

	private void finish(SwingWorker<Object, Object> w) {
		try {
			// The task has ended, so get does not block; it rethrows a background failure as
			// ExecutionException.
			w.get();
			done();
		} catch (CancellationException e) {
			// cancelled: neither done nor an error
		} catch (ExecutionException e) {
			handleThrowable(e.getCause());
		} catch (Throwable t) {
			handleThrowable(t);
		} finally {
			cleanup();
		}
	}
}
