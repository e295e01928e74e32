/*
 * Swing panel that embeds a JavaFX scene. It shows a "Loading..." label until `init`'s job on the
 * FX thread builds the scene, calls the subclass's `display`, and then swaps in the `JFXPanel`,
 * marks the panel ready and runs the one waiting action. `action` and `run` post work to the FX
 * thread and drop it if the page, identified by the hash taken when the call was made, is no
 * longer running. `DISABLE_JFX` turns all of this off.
 */
package eye.swing;

import eye.service.ServiceEnv;
import eye.swing.widget.EyeBorderPanel;
import eye.util.logging.Log;
import eye.vodel.page.Env;

import java.awt.BorderLayout;
import java.awt.event.MouseListener;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.layout.BorderPane;

import javax.swing.JLabel;

public abstract class  EyeFxPanel extends EyeBorderPanel {
	
	/**
	 * When true, `init` creates no `JFXPanel`. `fx` then stays null, and `action`, `run` and
	 * `addMouseListener` do nothing.
	 */
	public static boolean DISABLE_JFX = false;
	public Scene scene;
	public JFXPanel fx;
	private boolean ready;
	protected BorderPane pane;
	private Runnable waiting;

	public EyeFxPanel() {
		Log.config("Starting construction of JFXPanel " + this.getClass().getSimpleName(), "control.flow");
		setLayout(new BorderLayout());
		center(new JLabel("Loading..."));
		init();
	}

	public final void action(final String name) {
		assert name != null;
		// The page hash is taken on the caller's thread, so work queued for a page that is later
		// replaced is skipped.
		final int hash = Env.getPageHash();
		if (DISABLE_JFX) return;
		Platform.runLater(new Runnable() {
			@Override
			public void run() 	{
				try {
					assert Platform.isFxApplicationThread();
					if (Env.isRunning(hash))
						doAction(name);
				} catch (Exception e) {
					Env.get();
					ServiceEnv.report(e);
				}
			}
		});
	}
	public void add(Node n) {
		// `pane` is null until `createScene` has run on the FX thread.
		pane.setCenter(n);
	}


	@Override
	public synchronized void addMouseListener(final MouseListener l) {
		// Listeners go to the embedded FX panel and are dropped while it does not exist.
		if (fx != null)
			fx.addMouseListener(l);
	}
	public boolean ready() {
		return ready;
	}

	public void remove(Node n) {
		pane.getChildren().remove(n);	
	}
	public final void run(final Runnable runnable) {
		final int hash = Env.getPageHash();
		if (DISABLE_JFX) return;
		Platform.runLater(new Runnable() {
			@Override
			public void run() 	{
				try {
					if (Env.isRunning(hash))
						runnable.run();
				} catch (Exception e) {
					Env.get();
					ServiceEnv.report(e);
				}
			}
		});
	}
	

	public void setAction(Runnable whenReady) {
		// Only one pending action is kept, so a later call before ready replaces the earlier one.
		// Once ready, the action runs right away on the calling thread.
		if (ready)
			whenReady.run();
		else this.waiting = whenReady;
	}
	protected abstract void display();

	/** do something on the runlater thread in response to string */
	protected void doAction(String name) {}

	protected void init() {
		if (DISABLE_JFX) return;
		fx = new JFXPanel();
		// Keeps the JavaFX runtime alive after its last window closes, so panels created later can
		// still use it.
		Platform.setImplicitExit(false);

		// JavaFX must be run on the FX Thread.
		Platform.runLater(new Runnable() {
			@Override
			public void run() 	{
				try {
					// `createScene` must run before `display` so that subclasses find `pane` and
					// `scene` set.
					Scene scene = createScene();
					display();
					fx.setScene(scene);

					new LazyAction() {
						@Override
						public void run() {
							center(fx);
							refresh();
							ready = true;
							if (waiting != null ) waiting.run();
						}};
				}
				catch (Throwable e) {
					ServiceEnv.report(e);
				}
			}
		});
	}

	private Scene createScene() {
		// Assigns both the `pane` and `scene` fields. The local `scene` in `init` refers to this
		// same object.
		pane = new BorderPane();

		scene = new Scene(pane);

		return scene;
	}
}
