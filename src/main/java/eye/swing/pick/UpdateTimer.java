package eye.swing.pick;

import eye.swing.S;
import eye.swing.stock.HasAccountView;

import javax.swing.Timer;

/** once started, asks the current page view for an update if its page is out of date */
public class UpdateTimer extends Timer {

	public UpdateTimer() {
		// After one second, only a HasAccountView root is asked; other views are ignored.
		super(1000, e -> {
			if (S.root instanceof HasAccountView)
				((HasAccountView) S.root).maybeUpdate();
		});
		// It fires once per start, so it has to be restarted for every check.
		setRepeats(false);
	}
}
