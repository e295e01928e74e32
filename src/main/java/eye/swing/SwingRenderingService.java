package eye.swing;

import eye.service.ServiceEnv;
import eye.swing.stock.HasAccountView;
import eye.util.ExceptionUtil;
import eye.util.FileUtil;
import eye.util.Interupt;
import eye.util.StringUtil;
import eye.util.UserException;
import eye.util.swing.ScreenshotUtil;
import eye.vodel.Vodel;
import eye.vodel.page.Env;
import eye.vodel.page.PageVodel;
import eye.vodel.service.RenderingService;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Renders page vodels into Swing views on the event thread. A vodel is shown by the view named
 * after its type (e.g. type "BackChart" gives BackChartView) or else after its class
 * (DateRangeVodel / FormulaPage give DateRangeView / FormulaView), trying superclasses until a
 * concrete view is found in one of the view packages.
 */
public class SwingRenderingService extends RenderingService {
	private static final String[] VIEW_PACKAGES = { "eye.swing", "eye.swing.common",
			"eye.swing.common.graph", "eye.swing.common.screen", "eye.swing.common.screen.controltree",
			"eye.swing.common.table", "eye.swing.pick", "eye.swing.school", "eye.swing.stock",
			"eye.swing.strack", "eye.swing.term", "eye.swing.term.widget", "eye.swing.treemap",
			"eye.page.stock" };
	private final Map<String, Class<?>> views = new HashMap<>();
	public ScreenshotUtil.Options screenshotOptions;

	public static SwingRenderingService get() {
		return (SwingRenderingService) Env.getRenderingService();
	}

	/** unlinks the views in c's component tree from their vodels and empties it */
	public static void killWidget(JComponent c) {
		// Children are unlinked before the view itself.
		if (c == null)
			return;
		for (Component child : c.getComponents())
			if (child instanceof JComponent)
				killWidget((JComponent) child);
		if (c instanceof AbstractView) {
			Vodel v = ((AbstractView<?>) c).vodel;
			// Unlinks only a vodel still pointing at this component, so a vodel that now has a
			// newer view keeps it.
			if (v != null && v.getWidget() == c)
				v.clearWidget();
		}
		c.removeAll();
	}

	public static void userWarning(String message) {
		JOptionPane.showMessageDialog(S.frame, message, "Warning", JOptionPane.WARNING_MESSAGE);
	}

	/** the page the user agreed to leave, while what that answer allowed runs; a reload within it asks no more */
	private PageVodel leaving;

	/** runs action once the user agrees to lose the page's unsaved changes, if it has any */
	@Override
	public void canLeavePage(Runnable action) {
		PageVodel page = Env.getPage();
		// page == leaving skips the question for a nested canLeavePage inside an already approved
		// action, such as a reload it starts.
		if (page == null || !page.isDirty() || page == leaving
				|| confirmDialog("Unsaved changes", page.getLabel() + " has unsaved changes. Leave it anyway?")) {
			// The previous value is restored in finally, so nesting unwinds even when the action
			// throws.
			PageVodel was = leaving;
			leaving = page;
			try {
				action.run();
			} finally {
				leaving = was;
			}
		}
	}

	public boolean confirmDialog(String title, String question) {
		return JOptionPane.showConfirmDialog(S.frame, question, title,
				JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
	}

	public File createScreenshotFileFor(String name) {
		// A fixed folder under the home dir with a screenshots subfolder, created if missing; the
		// name gets ".jpg".
		File dir = FileUtil.ensureDir(FileUtil.getHome(), "EquitiesLab");
		return new File(FileUtil.ensureDir(dir, "screenshots"), name + ".jpg");
	}

	@Override
	public void doKillPage() {
		// false runs at once when already on the event thread, and is queued otherwise.
		runOnRenderingThread(() -> {
			PageView root = S.root;
			if (S.docker != null)
				S.docker.kill();
			if (root != null)
				root.clear();
			S.resetPageConstants();
		}, false);
		// at once: off the event thread the view work waits, and the next page's env is current by then
		Env.get().close();
	}

	@Override
	public void doMothballPage() {
		runOnRenderingThread(() -> {
			if (S.docker != null)
				S.docker.mothball();
			if (S.root != null)
				S.root.mothBall();
		}, false);
	}

	@Override
	public void doRestorePage() {
		runOnRenderingThread(() -> {
			// Reuses the view the page had before mothballing instead of rendering again.
			PageView view = (PageView) Env.getPage().getWidget();
			S.resetPageConstants();
			S.root = view;
			S.frame.setContentPane(view);
			if (view instanceof HasAccountView) {
				((HasAccountView<?>) view).docker.restore();
				S.frame.setJMenuBar(((HasAccountView<?>) view).menuBar);
			}
			S.refresh();
		}, false);
	}

	public JComponent ensureWidget(Vodel vodel) {
		return vodel.getWidget() != null ? vodel.getWidget() : renderVodel(vodel);
	}

	public boolean isSupressAutoAdjust() {
		// A missing key or any value but "true" (any case) gives false.
		return Boolean.parseBoolean(getSystemKey("supress-auto-adjust"));
	}

	public void killWidget(AbstractView<?> view) {
		killWidget((JComponent) view);
	}

	@Override
	public void renderPage() {
		runOnRenderingThread(() -> {
			// the page may come before this service's init has run
			if (Sizes.getScale() == 0)
				init();
			// The frame and its app-wide mouse listener are made once, for the first page.
			if (S.frame == null) {
				S.frame = new DockerFrame();
				// a left click outside the open editor finishes it (AbstractViewEditor.checkLeftClick)
				Toolkit.getDefaultToolkit().addAWTEventListener(e -> {
					// Every mouse press in the app reaches this listener; only left presses with a
					// last focused editor are passed on.
					if (e.getID() == MouseEvent.MOUSE_PRESSED && SwingUtilities.isLeftMouseButton((MouseEvent) e) && S.getLastFocused() != null)
						S.getLastFocused().checkLeftClick((MouseEvent) e);
				}, AWTEvent.MOUSE_EVENT_MASK);
			}
			S.resetPageConstants();
			// Cleared in finally, so a failing render does not leave it on.
			S.setInRender(true);
			try {
				PageView view = (PageView) renderVodel(Env.getPage());
				S.root = view;
				S.frame.setContentPane(view);
				if (!S.frame.isVisible())
					S.frame.showFrame();
				S.refresh();
			} finally {
				S.setInRender(false);
			}
		}, false);
	}

	/** creates the view for the vodel, links it to the vodel and displays it */
	public JComponent renderVodel(Vodel vodel) {
		AbstractView view;
		try {
			view = (AbstractView) findView(vodel).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw ExceptionUtil.wrap(e);
		}
		// Linked before init, so code run by init can reach the view from the vodel.
		vodel.setWidget(view);
		view.init(vodel);
		return view;
	}

	/** shows the message to the user; anything but a UserException also goes to the admin */
	@Override
	public Interupt report(Throwable t) {
		if (!(t instanceof UserException))
			ServiceEnv.adminReport(t);
		// Shown later on the event thread, so report may be called from any thread; the Interupt
		// is returned at once.
		runOnEventThread(() -> {
			if (S.docker != null)
				S.docker.report(t);
			else
				userWarning(t.getMessage());
		}, 0);
		return new Interupt(t);
	}

	@Override
	public void report(CharSequence message) {
		report(new UserException(message.toString(), true));
	}

	/** runs r on the event thread, after delay milliseconds if delay is positive */
	public void runOnEventThread(Runnable r, int delay) {
		// Zero or less queues r with invokeLater, even from the event thread.
		if (delay <= 0) {
			runOnRenderingThread(r, true);
			return;
		}
		Timer t = new Timer(delay, e -> r.run());
		t.setRepeats(false);
		t.start();
	}

	@Override
	public void runOnRenderingThread(Runnable r, boolean doLater) {
		// doLater queues r even from the event thread.
		if (!doLater && SwingUtilities.isEventDispatchThread())
			r.run();
		else
			SwingUtilities.invokeLater(r);
	}

	/** screenshots c into target; report tells the user and copies the image to the clipboard */
	public boolean screenshot(File target, JComponent c, boolean report) {
		ScreenshotUtil.captureExternal(c, target, screenshotOptions, report);
		if (report)
			report("Screenshot saved to " + target.getPath() + " and copied to the clipboard");
		return true;
	}

	@Override
	public void updatePage(boolean force) {
		runOnRenderingThread(() -> {
			if (S.root != null)
				S.root.updatePage(force);
		}, false);
	}

	@Override
	protected void init() {
		Sizes.init();
		Styles.init();
	}

	private Class<?> findView(Vodel vodel) {
		// Class and type together form the key, e.g. FormulaPage with no type gives its full class
		// name plus "/null".
		String key = vodel.getClass().getName() + "/" + vodel.getType();
		Class<?> view = views.get(key);
		if (view == null) {
			// The type is tried first, e.g. "backChart" looks for BackChartView.
			if (vodel.getType() != null)
				view = findView(StringUtil.upperCaseFirstLetter(vodel.getType()));
			// Then up the class chain, so a subclass without a view of its own uses its parent's.
			for (Class<?> c = vodel.getClass(); view == null && c != Object.class; c = c.getSuperclass())
				view = findView(c.getSimpleName().replaceAll("(Vodel|Page)$", ""));
			// Nothing is cached on failure, so the next call searches again.
			if (view == null)
				throw new IllegalStateException("No view for " + vodel);
			views.put(key, view);
		}
		return view;
	}

	private static Class<?> findView(String name) {
		// Packages are tried in order; the first concrete view wins and hides a same-named class
		// in a later package.
		for (String p : VIEW_PACKAGES) {
			try {
				Class<?> c = Class.forName(p + "." + name + "View");
				// A class of that name that is abstract or not a view is skipped, and the search
				// goes on.
				if (AbstractView.class.isAssignableFrom(c) && !Modifier.isAbstract(c.getModifiers()))
					return c;
			} catch (ClassNotFoundException e) {
				// not in this package
			}
		}
		return null;
	}
}
