package eye.swing;

import eye.service.ServiceEnv;
import eye.swing.common.screen.controltree.ConciergeView;
import eye.swing.menu.EyeMenuItem;
import eye.util.UserException;
import eye.vodel.page.Env;
import eye.vodel.page.PageVodel;
import eye.vodel.service.DataService;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPopupMenu;
import javax.swing.Timer;

/**
 * The root view of a page (S.root). It tracks whether the page waits on the server and whether an
 * update is being prepared, so that two updates cannot start at once.
 */
public abstract class PageView<V extends PageVodel> extends AbstractView<V> {
	public ConciergeView concierge;
	public boolean waiting;
	private boolean preparingUpdate;
	private final List<Timer> timers = new ArrayList<>();

	public PageView() {
		setLayout(new BorderLayout());
	}

	/** the timer is stopped when the page is cleared */
	public void addTimer(Timer timer) {
		timers.add(timer);
	}

	@Override
	public void clear() {
		// Timers are stopped first so none fires against a cleared page.
		for (Timer t : timers)
			t.stop();
		timers.clear();
		super.clear();
	}

	/** hook to add page items to a dock's context menu */
	public void customizePopupMenu(JPopupMenu menu, final EyeDock dock) {
		menu.add(new EyeMenuItem("Screenshot") {
			@Override
			public void actionPerformed(ActionEvent e) {
				dock.callScreenshot(true);
			}
		});
	}

	/** runs the worker with the page marked waiting until the worker cleans up */
	public void doWaitingForServer(ServerWorker worker) {
		// Cleared by ServerWorker.doCleanup, which also resets preparingUpdate and the cursor.
		waiting = true;
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		worker.execute();
	}

	public boolean isDead() {
		return vodel == null || !vodel.isLive();
	}

	public boolean isPreparingUpdate() {
		return preparingUpdate;
	}

	/** opens a "programRef" link: the text after "programRef" names a dock of this page, which is shown */
	public void launch(String ref) {
		// Leading ':' and '/' characters are stripped, e.g. "://Chart" and ":Chart" both give
		// "Chart".
		String key = ref.replaceFirst("^[:/]+", "");
		if (S.docker.mgr.getFrame(key) == null)
			throw new UserException("Sorry, there is no " + key + " on this page", true);
		S.docker.showFrame(key);
	}

	/**
	 * hook: the user switched from the old tab to current. An open edit stays open, so the tools
	 * tab can insert into it.
	 */
	public void onTabSwitch(EyeDock old, EyeDock current) {
	}

	/** loads the page again, after clearing the services if asked */
	public void reload(final boolean clearServices) {
		// Kept in a local because killPage runs before the load reads it.
		final PageVodel page = vodel;
		page.canLeavePage(() -> {
			Env.get().killPage();
			if (clearServices)
				Env.clear();
			// new services check the login with the server, which must not happen on the event thread
			ServiceEnv.submit(() -> page.load(page.getRecordId()));
		});
	}

	public void setPreparingUpdate(boolean preparingUpdate) {
		this.preparingUpdate = preparingUpdate;
	}

	/**
	 * true if an update may start now: the page is alive and valid, and nothing else is running or
	 * being prepared. prepare marks the update as being prepared.
	 */
	public boolean shouldStart(boolean prepare) {
		// isDead is checked first, so vodel is not null when validate runs.
		if (isDead() || waiting || preparingUpdate || vodel.validate() != null)
			return false;
		// Only reached with preparingUpdate false, so prepare false leaves it false.
		preparingUpdate = prepare;
		return true;
	}

	/** fetches the page's data from the server; force skips the shouldStart check */
	public void updatePage(boolean force) {
		// With force, shouldStart is skipped, so preparingUpdate is not set for this call.
		if (!force && !shouldStart(true))
			return;
		doWaitingForServer(new ServerWorker() {
			@Override
			protected void doInBackground() {
				DataService.get().update();
			}
		});
	}
}
