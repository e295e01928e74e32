/*
 * Dockable panel that places one content component in a wrapper panel inside a vertical-only
 * scroll pane. It classifies itself from its title into a `Type` and builds an HTML tab title. The
 * constructor sets the title before the content. `setContentPane` then either installs the content
 * at once or, when rendering is delayed, registers a one-shot listener that calls `init` the first
 * time the dock is activated or shown once `isReady` holds. Result-type docks increment the shared
 * `S.docker.numResultsDocks`. `configure` reads that count to switch tabs between a full HTML
 * title and an empty, tinted short title.
 */
package eye.swing;

import com.jidesoft.docking.DockableFrame;
import com.jidesoft.docking.event.DockableFrameAdapter;
import com.jidesoft.docking.event.DockableFrameEvent;
import com.jidesoft.docking.event.DockableFrameListener;

import eye.service.ServiceEnv;
import eye.swing.widget.EyePanel;
import eye.util.ExceptionUtil;
import eye.util.ReflectUtil;
import eye.util.StringUtil;
import eye.util.charactoristic.Returnable;
import eye.util.logging.Log;
import eye.util.swing.ImageUtil;
import eye.vodel.Vodel;
import eye.vodel.page.Env;
import eye.vodel.page.PageVodel;
import eye.vodel.term.Ops;
import eye.vodel.term.RootTermVodel;
import eye.vodel.term.TermVodel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.concurrent.Callable;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.border.TitledBorder;

import org.jdesktop.swingx.color.ColorUtil;
import org.jsoup.Jsoup;

@SuppressWarnings("serial")
public class EyeDock extends DockableFrame {
	
	/**
	 * `Positions` counts both as a backtest and as a result. Titles that match no other case
	 * become `Editor`.
	 */
	public enum Type {
		Backtest, Results, Editor, Positions;

		public boolean isBacktest() {
			return this == Backtest || this == Positions;
		}

		public boolean isEditor() {
			return this == Editor;
		}

		public boolean isResult() {
			return this == Backtest || this == Results || this == Positions;
		}
	}

	/**
	 * Walks up `getParent` from `comp` and returns the first `EyeDock` met while the current
	 * component still has a parent. Otherwise it returns null.
	 */
	public static EyeDock getDockFor(Component comp) {
		
		while (comp.getParent() != null) {
			if (comp instanceof EyeDock) {
				return (EyeDock) comp;
			}
			comp = comp.getParent();
		}
		return null;
	}

	/**
	 * A null name gives the frame no icon. Any other name yields a 20x20 scaled image.
	 */
	private static ImageIcon getIcon(String name) {
		if (name != null) {
			return ImageUtil.getScaledIcon(name , 20, 20);
		}
		return null;
	}

	/**
	 * When set, this supplies the component captured by screenshots instead of the wrapper.
	 */
	public Callable<JComponent> screenshot;
	public Callable<JComponent> defaultFocus;
	private EyePanel wrapper;
	public JScrollPane pane;
	public String iconUrl;
	/**
	 * Last component passed to `setContentPane`. It is kept so that `init` can install it later
	 * when rendering was delayed.
	 */
	private JComponent target;
	public Vodel vodel;
	private Runnable delayedContent;
	public boolean supressZoom;
	private DockableFrameListener defaultListener;
	public boolean includedInExport = true;
	public Object view;
	public boolean dirty;
	public Type type;
	private String fullTitle;
	/**
	 * True while content is still waiting to be installed. The constructor overwrites it from
	 * `hideBehind`.
	 */
	public boolean delayRender = true;
	/**
	 * Tab tint with alpha 30. It is non-null only for result-type titles, and only then can the
	 * tab switch to a short title.
	 */
	Color shortColor;
	private String helpText;
	public Returnable<Boolean> runGrow;
	
	protected EyeDock(String title,String icon, JComponent content, boolean hideBehind) {
		super(title, getIcon(icon));
		configureTitle(title);
		this.iconUrl =icon;
		this.getContentPane().setLayout(new BorderLayout());

		delayRender  =hideBehind;

		setHidable(false);

		// The wrapper must exist before the `setContentPane(content)` call at the end, because the
		// override reads its component count.
		wrapper = new EyePanel(new BorderLayout());
		wrapper.setName(title);
		// Content sits in a wrapper inside a vertical-only scroller; the help button reads the
		// help key when pressed, once content has set vodel.
		pane = new JScrollPane(wrapper);
		pane.setFocusable(false);
		pane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		this.setOpaque(true);
		pane.getVerticalScrollBar().setUnitIncrement(14);
		this.setCursor(null);
		
		// Calls the superclass directly so the scroll pane becomes the real content pane without
		// going through the override below.
		super.setContentPane(pane);
		AbstractAction helpAction = new HelpButton(this);
		helpAction.putValue("icon", Styles.Images.info);
		helpAction.putValue("SmallIcon", Styles.Images.info);
		helpAction.putValue("ShortDescription", "Help");
		addAdditionalButtonActions(helpAction);
		
		// Goes through the override. Depending on `delayRender`, it either fills the wrapper now
		// or defers the content until the dock is first shown.
		setContentPane(content);
		setFocusable(false);
	}


	/**
	 * render a screenshot
	 * report if you want it user visible.
	 */
	public final void callScreenshot(boolean report) {
		// The screenshot file is named from the dock key put into Java normal form.
		final String name = StringUtil.javaNormalForm(this.getKey());
		File screenshotTarget = SwingRenderingService.get().createScreenshotFileFor(name);
		callScreenshot(screenshotTarget, report);
	}
	
	/**
	 * @return true if screenshot was issued. 
	 */
	public final boolean callScreenshot(File target, boolean report) {
		// Fails with `false`, and with a user report only if `report` is set, when there is no
		// component or it is not on screen. Otherwise the rendering service decides.
		JComponent c = getScreenshotComponent();
		if (c == null){
			if (report) Env.report("Sorry, Could not screenshot " + this);
			return false;
		}
		if (!c.isShowing()) {
			if (report) Env.report("Sorry, our screenshot failed for some reason");
			return false;
		}
		return SwingRenderingService.get().screenshot(target, c, report);
	}
	
	
	public void configure(EyeDock whom) {
		// A "Positions" dock whose content is still lazy or deferred always keeps its full title
		// when paired with a backtest dock. With more than 6 result docks, a tab keeps its full
		// title only when `whom` is null or of the same type. For example, with 7 docks, a Results
		// dock configured for a Backtest dock switches to the short title.
		if (getKey().equals("Positions") && ((target instanceof LazyPanel) || delayRender) && whom != null && whom.type == Type.Backtest) {
			useFullTitle(true);
		} else if (S.docker.numResultsDocks > 6) {
			useFullTitle(whom == null ||
					whom.type == type );
		} else {
			useFullTitle(true);
		}
	}


	public void configureTitle(String title) {
		// The branch order matters. Prefix forms with a trailing space are tested before the bare
		// words, so "Backtest by Date" gets the two-line title from `emitTitle`, while "Backtest"
		// alone gets a single-line one. Every result branch increments the shared result-dock
		// count. "Explorer" and "Messages" leave `type` null.
		String fontColor = "#58911C";
		if (title.startsWith("Results ")) {
			title = emitTitle(title, "Results ", ColorService.scoredOnColor, "Results");
			type = Type.Results;
			S.docker.numResultsDocks++;
		} else if (title.equals("Results")) {
			title = "<HTML> <font color="+ColorService.scoredOnColor+ ">Results";
			type = Type.Results;
			shortColor = ColorUtil.setAlpha(Color.decode(ColorService.scoredOnColor), 30);
			S.docker.numResultsDocks++;
		} else if (title.startsWith("Backtest ")) {

			title = emitTitle(title, "Backtest ", ColorService.filteredOnColor, "Backtest");
			type = Type.Backtest;
			S.docker.numResultsDocks++;
		} else if (title.startsWith("Backtest")) {

			title = "<HTML> " + 
					Styles.Fonts.s3("Backtest", ColorService.filteredOnColor);
			type = Type.Backtest;
			shortColor = ColorUtil.setAlpha(Color.decode(ColorService.filteredOnColor), 30);
			S.docker.numResultsDocks++;
		} else if (title.equals("Positions")) {
			title = "<HTML>" +Styles.Fonts.s2("Positions", fontColor);
			shortColor = ColorUtil.setAlpha(Color.decode(fontColor), 30);
			type =Type.Positions;
			S.docker.numResultsDocks++;
		} else 	if (title.startsWith("Positions")) {

			title = emitTitle(title, "Positions ", fontColor, "Positions"); 
			type=Type.Positions;
			shortColor = ColorUtil.setAlpha(Color.decode(fontColor), 30);
			S.docker.numResultsDocks++;
		} else if (title.equals("Explorer") || title.equals("Messages") ) {
			// do nothing
		} else {
			this.type = Type.Editor;
		}

		// `fullTitle` is stored before the tab title is applied. A failure in `setTabTitle` is
		// reported to the admin and not rethrown.
		fullTitle = title;
		assert StringUtil.hasContent(fullTitle);
		try {
			super.setTabTitle(title);
		} catch (Throwable t) {
			ServiceEnv.adminReport(t);
		}
	}

	public void doMouseEnter(EyeDock was) {
		S.docker.maybeAdjustTabs(this);

	}

	public void focusOnDefault() {

		Log.config("Eye Dock " + this + " Focus gained with default focus: " + getDefaultFocusComponent() + " is allow focus:" + S.isAllowFocus(), "focus");
		// Without braces, the `else` belongs to the `defaultFocus` check, so nothing happens at
		// all when focus is not allowed. An exception from the callable is wrapped and rethrown.
		if (S.isAllowFocus())
			if (defaultFocus != null) {
				try {
					final JComponent focus = defaultFocus.call();
					if (focus != null) {
						focus.requestFocus();
					}
				} catch (Exception e) {
					throw ExceptionUtil.wrap(e);
				}
			} else {
				if (this.getDefaultFocusComponent() instanceof JComponent) {
					((JComponent)this.getDefaultFocusComponent()).requestFocus();
				}
			}
	}

	public JComponent getContent() {
		// Returns null while content is deferred, because the wrapper stays empty until `init`
		// fills it.
		if (wrapper == null || wrapper.getComponentCount() == 0)
			return null;
		return (JComponent) wrapper.getComponent(0);

	}

	public DockableFrameListener getDefaultListener() {
		return defaultListener;
	}

	public Runnable getDelayedContent() {
		return delayedContent;
	}

	public String getFullTitle() {
		return fullTitle;
	}

	public String getFullTitleText() {
		// Jsoup keeps only the text of the HTML title, dropping the markup added by
		// `configureTitle`.
		return Jsoup.parse(fullTitle).text();
	}

	public String getHelpKey() {
		// An editor showing a variable-root term uses the generic "Editor" help page instead of
		// its own key.
		if (vodel instanceof RootTermVodel && ((RootTermVodel)vodel).op == Ops.VAR_ROOT) {
			return "Editor";
		}
		return getKey();
	}

	public Type getResultType() {
		// Positions docks report themselves as `Backtest` for result grouping.
		if (Type.Positions.equals(type)) {
			return Type.Backtest;	
		}
		return type;
	}

	public void goTo(KeyEvent e) {

		EyeDock neu = null;
		// Tab moves forward, or backward with Shift. Right and Left move forward and back. Other
		// keys are ignored. The frame is shown only when its vodel is a `TermVodel`.
		switch (e.getKeyCode()) {
		case KeyEvent.VK_TAB:
			neu = S.docker.getNextFrame(!e.isShiftDown());
			break;
		case KeyEvent.VK_RIGHT:
			neu = S.docker.getNextFrame(true);
			break;
		case KeyEvent.VK_LEFT:
			neu = S.docker.getNextFrame(false);
			break;
		default:
			return;
		}
		if (neu.vodel instanceof TermVodel)
			S.docker.showFrame(neu);
	}

	public void init() {
		assert checkReady();
		// The delayed runnable runs first, with `delayRender` already cleared. Any
		// `setContentPane` call it makes therefore installs directly. The stored target is
		// installed only if the wrapper is still empty afterwards.
		if (delayRender) {
			if (this.getDelayedContent() != null) {
				delayRender = false;
				this.getDelayedContent().run();
			}
			if (wrapper.getComponentCount() == 0 && target != null) {
				delayRender = false;
				setContentPane(target);
			}
		}
	}

	public boolean isInOverview() {
		return getTitle().equals("Overview") || getTitle().equals("Trading Rules");
	}

	public boolean isReady() {
		PageVodel page = Env.getPage();
		// Ready once the docker is ready, or earlier for docks whose key is listed among the
		// current page's initial docks.
		return S.docker.isReady() || (page != null && page.getInitialDocks().contains(this.getKey()));
	}
	public void kill() {
		SwingRenderingService.get().killWidget(pane);
		SwingRenderingService.get().killWidget(wrapper);
		// Clears the fields declared in `EyeDock` after the widgets are killed and before the
		// frame is disposed. The dock is not usable after this.
		ReflectUtil.nullify(this, EyeDock.class);
		super.removeAll();
		super.dispose();
	}

	public void refresh() {
		if (wrapper != null)
			wrapper.refresh();
	}
	public void removeScroller() {
		// Swaps the scroll pane out for the bare wrapper, bypassing the override so the content is
		// not re-added.
		super.setContentPane(wrapper);
		wrapper.setOpaque(true);
	}

	@Override
	public void requestFocus() {
		if (S.isAllowFocus()) {
			Log.fine(this + " request focus", "focus");
			focusOnDefault();
		}
	}

	@Override
	public void setContentPane(Container contentPane) {
		checkForSetDock(contentPane);

		// The argument must be a `JComponent`, or this cast throws.
		target =(JComponent) contentPane;
		if (delayRender && wrapper.getComponentCount() == 0) {

			// Each listener method calls `init` only when `isReady` holds, then removes the
			// listener. If the dock is not ready yet, the listener stays and tries again on the
			// next activation or show event.
			this.addDockableFrameListener(new DockableFrameAdapter() {
				@Override
				public void dockableFrameActivated(DockableFrameEvent ev) {
					if (isReady()) {

						init();

						removeDockableFrameListener(this);
					}
				}
				@Override
				public void dockableFrameAutohideShowing(DockableFrameEvent ev) {
					if (isReady()) {

						init();
						removeDockableFrameListener(this);
					}
				};
				@Override
				public void dockableFrameShown(DockableFrameEvent ev) {
					if (isReady()) {
						init();
						removeDockableFrameListener(this);
					}
				}
			});
		} else {
			wrapper.removeAll();
			wrapper.add(contentPane);
			wrapper.refresh();
		}
	}
	public void setDefaultListener(DockableFrameListener defaultListener) {
		assert this.defaultListener == null:this +" already has default listener:" + defaultListener;
		this.defaultListener = defaultListener;
	}
	public void setDelayedContent(Runnable delayedContent) {
		
		// Forces the delayed path, so the runnable is run by `init` on first display.
		this.delayedContent = delayedContent;
		this.delayRender  =true;
	}
	public void setHelpText(String help) {
		this.helpText = help;
		setToolTipText(helpText);
	}
	public void setOutOfDate(boolean newDirty) {
		if (newDirty != this.dirty) {
			this.dirty = newDirty;
		}
	}
	public void showLabeledBorder() {
		if (wrapper != null) {
			TitledBorder border =new TitledBorder(getName());
			wrapper.setBorder(border);
			if (target != null)
				target.setBorder(new TitledBorder(getName()  + "-" + "panel"));
		}	
	}
	public String toString() {
		return getKey();
	}

	/**
	 * Always returns true. It is meant to be called inside `assert`, so the checks inside it fail
	 * only when assertions are enabled. Side docks are exempt from the initial-dock rule.
	 */
	private boolean checkReady() {
		PageVodel page = Env.getPage();

		if (!S.docker.isReady()) {
			assert page != null:"Page is null";
			if (isSideDockAllowed())
				return true;
			assert page.getInitialDocks().contains(this.getKey()):" Initial docks do not contain " + this.getKey();
		}
		return true;
	}


	protected void checkForSetDock(Container contentPane) {
		// An `AbstractView` is told its dock, and its vodel becomes this dock's vodel.
		// `getHelpKey` and `goTo` rely on that vodel.
		if (contentPane instanceof AbstractView) {
			AbstractView view = (AbstractView) contentPane;
			view.setDock(this);
			vodel = view.getVodel();
		}
	}
	protected JComponent getScreenshotComponent() {
		if (screenshot == null) {
			return     wrapper ;
		} else {
			try {
				return    screenshot.call();
			} catch (Exception e) {
				throw ExceptionUtil.wrap(e);
			}
		}

	}


	@Override
	protected void paintComponent(Graphics g) {
		// Inactive frames skip painting their contents and only log the skipped repaint.
		if (this.isActive())
			super.paintComponent(g);
		else
			Log.fine("Skip repaint of " + this, "render");
	}

	/**
	 * With "Results by X" and prefix "Results ", head becomes "Results by", and the HTML has that
	 * head on line one and " X" on line two.
	 */
	private String emitTitle(String title, String prefix, String color, String head) {

		assert title.startsWith(prefix);

		title = title.substring(prefix.length());

		if (title.startsWith("by")) {
			head +=" by";
			title = title.substring("by".length());
		} 

		StringBuilder builder = new StringBuilder();
		builder.append("<HTML>" + "<nobr> " +  Styles.Fonts.s2(head,color) + "</nobr>" + "<br/>");

		builder.append(title);

		title = builder.toString();
		// Sets the tint as a side effect, which enables the short-title mode for this dock.
		shortColor = ColorUtil.setAlpha(Color.decode(color), 30);
		return title;

	}

	private void useFullTitle() {
		if (shortColor != null) {
			super.setTabTitle(fullTitle);
			setTabBackground(null);
		}
		setToolTipText(helpText);
	}
	private void useFullTitle(boolean full) {
		// Docks without a tint never change their title.
		if (shortColor == null)
			return;
		if (full) {
			useFullTitle();
		} else {
			useShortTitle();
		}
	}
	private void useShortTitle() {
		if (shortColor != null) {
			// A two-line title would not fit the short tab, so the frame icon is cleared as well.
			// The full title moves into the tooltip.
			if (fullTitle.contains("<br")) {
				// two-line title
				this.setFrameIcon(null);
			}
			super.setTabTitle("");
			setTabBackground(shortColor);
			setToolTipText(fullTitle );

		}
	}
	private static  final class HelpButton extends AbstractAction {
		public HelpButton(EyeDock eyeDock) {
			this.dock = eyeDock;
		}
		private final EyeDock dock;

		@Override
		public void actionPerformed(ActionEvent e) {
			// The help key is read at click time, so it reflects whatever vodel the content has
			// set by then.
			S.docker.showHelp(dock.getHelpKey());
		}
		@Override
		public String toString() {
			return "Help";
		}

	}
}
