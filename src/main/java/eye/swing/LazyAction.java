package eye.swing;

import eye.service.ServiceEnv;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Creating one schedules run() on the event thread: after the events already queued, or after
 * the given delay in milliseconds. Failures are reported, not thrown.
 */
public abstract class LazyAction extends AbstractAction {

	public LazyAction() {
		// Queued, so run starts after the subclass constructor has set its fields.
		SwingUtilities.invokeLater(this::call);
	}

	public LazyAction(int delay) {
		// The action itself is the one-shot timer's listener.
		Timer t = new Timer(delay, this);
		t.setRepeats(false);
		t.start();
	}

	public abstract void run();

	@Override
	public void actionPerformed(ActionEvent e) {
		call();
	}

	private void call() {
		try {
			run();
		} catch (Throwable t) {
			ServiceEnv.report(t);
		}
	}
}
