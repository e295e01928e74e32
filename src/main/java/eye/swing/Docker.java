/*
 * Builds a JIDE docking manager inside a center panel added to a PageView, configures it, and lets
 * callers place frames centered, north and south (docked, no title bar) or west (autohide). The
 * manager subclass supplies custom containers: each frame container styles its tabs by the titles
 * of frames added to it and reports tab selection to onChangeFrame, which records `current` and
 * calls S.root.onTabSwitch. Pages are parked with mothball and brought back with restore, which
 * clear and set S.docker, while kill tears everything down and leaves the instance unusable.
 * EyeContainerContainer moves the first split divider when a result dock is selected and restores
 * it for editor docks.
 */
package eye.swing;

import com.jidesoft.docking.ContainerContainer;
import com.jidesoft.docking.DefaultDockingManager;
import com.jidesoft.docking.DockContext;
import com.jidesoft.docking.DockableFrame;
import com.jidesoft.docking.DockingManager;
import com.jidesoft.docking.FrameContainer;
import com.jidesoft.docking.PopupMenuCustomizer;
import com.jidesoft.docking.event.DockableFrameAdapter;
import com.jidesoft.docking.event.DockableFrameEvent;
import com.jidesoft.swing.JideTabbedPane;

import eye.client.service.stock.HelpService;
import eye.service.AuthService;
import eye.swing.widget.EyeBorderPanel;
import eye.swing.widget.EyePanel;
import eye.util.Interupt;
import eye.util.logging.Log;
import eye.util.swing.ImageUtil;
import eye.vodel.Vodel;
import eye.vodel.page.Env;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.concurrent.Callable;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.JToolTip;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**  wraps a JideDocking Manager and dockable components 
 */
public class Docker  {

	/** tweak preference */
	public static final boolean ENABLE_UNEQUAL_SIZES = true;
	/**
	 * Static, so it is shared by every Docker; each constructor overwrites it from
	 * SwingRenderingService, and while true maybeAdjustTabs returns at once.
	 */
	public static boolean supressAutoAdjust = false;

	/**
	 * Panel placed in the page view's BorderLayout.CENTER that hosts the docking manager; kill
	 * sets it to null, so no method touching it may run afterwards.
	 */
	private EyeBorderPanel center;
	
	public final DefaultDockingManager mgr;

	/**
	 * Always starts with "/" and forms the middle of the layout pref key; after
	 * setPerspective("trade") it is "/trade" and save uses "Docker/" + page type + "/trade" + user
	 * name.
	 */
	private String perspective = "/";

    public AlertPanel alertPanel;
	public Callable<JComponent> topTrailing;
	public String name;
    public int numResultsDocks;

	/**
	 * Init index for the next west frame; each west call adds 20, so west frames get 0, 20, 40 in
	 * call order. eastIndex is not read in this class.
	 */
	int westIndex = 0;
	int eastIndex = 0;

	/**
	 * Set by kill and never reset here; isReady then returns false so tab events fired while
	 * frames are removed are ignored.
	 */
	public boolean clearing;

	private HelpBrowser help;

	private HelpBrowser miniHelp;

	/**
	 * Last dock seen as selected: written by showFrame, onChangeFrame and lazily by
	 * getActiveFrame; restore clears it.
	 */
	public EyeDock current;

	private EyeDock mousedOver;

	/**
	 * Assigned by EyeDockingManager.createContainerContainer, so it holds the most recently
	 * created container container.
	 */
	public ContainerContainer tabPanels;

	public EyeDock alertFrame;

	/**
	 * Set by EyeFrameContainer.addTab to the first frame container that receives a frame titled
	 * with overview or welcome; bottom likewise for tools, results or portfolio.
	 */
	public FrameContainer top;

	public FrameContainer bottom;

    
    /** creates a docking manager housed in a dedicated panel of the page view
     */
    public Docker(PageView parent) {
    	this(parent, S.getAlertPanel());
	}
    
    /**
     * center must be in the page view before the manager is built, since the manager is given it
     * as its parent. The workspace starts hidden and is turned on by center(); cross dragging and
     * nested floating are off, autohide and side docking on.
     */
    private Docker(PageView parent, AlertPanel alertPanel) {
    	this.alertPanel = alertPanel;
        
        this.name = parent.vodel.getLabel();
        center = new EyeBorderPanel();
        parent.add(center, BorderLayout.CENTER);
        supressAutoAdjust = SwingRenderingService.get().isSupressAutoAdjust();  
        
        mgr = new EyeDockingManager(S.frame, center, parent);
        mgr.setPopupMenuCustomizer(new EyePopupMenuCustomizer());        
        mgr.setInitSplitPriority(1);
        mgr.beginLoadLayoutData();
        mgr.setShowWorkspace(false);
        mgr.setUseGlassPaneEnabled(false);
        mgr.setCrossDraggingAllowed(false);
        mgr.setPreserveStateOnDragging(true);
        mgr.setContinuousLayout(false);
        mgr.setSteps(1);
        mgr.setSideDockAllowed(true);
        mgr.setSidebarRollover(true);
        mgr.setInitDelay(200);

        mgr.setAutohidable(true);
        
        mgr.setHideFloatingFramesWhenDeactivate(true);
        mgr.setHideNewlyAddedFrames(false);
        mgr.setHideFloatingFramesWhenDeactivate(true);
        mgr.setHideFloatingFramesOnSwitchOutOfApplication(true);
        mgr.setNestedFloatingAllowed(false);
        mgr.setRearrangable(true);
        mgr.setTabDockAllowed(true);
        
        mgr.addDockableFrameListener(new HideToolTip());
        
        // Static call, so it applies to every DefaultDockingManager, not only this one.
        DefaultDockingManager.setExclusive(true);
        
        createContentPanel();
        
        // Done last, so the alert panel receives a fully configured docker.
        alertPanel.restore(this);
    }

    /** Put something in the center
     */
	public EyeDock center(String key, String icon, JComponent container) {		
        // The workspace is only shown once a frame is placed in the center.
        mgr.setShowWorkspace(true);
        EyeDock frame = createDockableFrame(key, icon, container);
		frame.getContext().setInitMode(DockContext.STATE_FRAMEDOCKED);
        frame.getContext().setInitSide(DockContext.DOCK_SIDE_CENTER);
        frame.getContext().setInitIndex(0);
        dockedFrame(frame);
        return frame;
	}

	public void debug() {
	}
    
    /**
     * Unknown keys are ignored; a found frame is removed from the manager before being disposed.
     */
    public void destroy(String key) {
        EyeDock frame = (EyeDock) mgr.getFrame(key);
        
        //  don't close null frames
        if (frame != null) {
                mgr.removeFrame(key);
                frame.dispose();                
        }
    }

    public void focusOnNext(boolean next) {
    	showFrame(getNextFrame(next));
    }

	public EyeDock getActiveFrame() {
		// The manager's active frame comes first, as a click in a dock activates it without a tab
		// switch. Current is looked up from the manager only when none has been recorded, and is
		// returned while the manager has no active frame.
		EyeDock active = (EyeDock) mgr.getFrame(mgr.getActiveFrameKey());
		if (current == null)
			current = active;
		return active != null ? active : current;
	}

	/**
	 * Needs getActiveFrame to be non-null. The key is resolved through S.docker.mgr rather than
	 * mgr, so this must run while S.docker is this instance (restore sets it, mothball and kill
	 * clear it).
	 */
	public EyeDock getNextFrame(boolean next) {
        String activeFrame = getActiveFrame().getKey();

        String nextFrame;
        if (next)
        	nextFrame = mgr.getNextFrame(activeFrame);
        else 
        	nextFrame = mgr.getPreviousFrame(activeFrame);

		return  (EyeDock) S.docker.mgr.getFrame(nextFrame);

	}
    
    /** returns the vodel of the first showing dock on this page that has one */
	public Vodel getVodel() {		
		for (String key : mgr.getAllVisibleFrameKeys()) {
			DockableFrame frame = mgr.getFrame(key);
			if (frame instanceof EyeDock) {
				EyeDock dock = (EyeDock) frame;
				// Visible keys include frames that are not on screen, such as unselected tabs,
				// hence the extra isShowing check.
				if (dock.isShowing() && dock.vodel!=null)
					return dock.vodel;
			}
		}
		return null;
	}

	
	public void hideAlert() {
		alertPanel.hideAlert();
	}
	
	public void hideAutohideFrame() {
		mgr.stopShowingAutohideFrameImmediately();
	}
	
	
	public void hideFrame(String key) {
        mgr.hideFrame(key);
	}


	/**
	 * False when there is no rendered root page, or once kill has started.
	 */
	public boolean isReady() {
		// still have page
		if (S.root == null || S.root.vodel == null || !S.root.vodel.isRendered())
			return false;
		
		return !clearing;
	}

    /** true if a frame is visible and of the type specified */ 
    public boolean isShowing(EyeDock.Type type) {
        // Casts every visible frame to EyeDock, which holds for frames created through this class.
        for (String key : mgr.getAllVisibleFrameKeys()) {
            EyeDock frame = (EyeDock) mgr.getFrame(key);
            if (frame.getResultType() == type) {
            	if (frame.isShowing())
            		return true;
            }
        }
        return false;
	}
	
	/**
	 * Frames are killed while their keys still resolve, before removeAllFrames; autohidable frames
	 * are skipped. After the manager is disposed and S.docker is cleared, focus is requested on
	 * S.frame and then the global focus owner is cleared, so no component of this docker keeps
	 * focus.
	 */
	public void kill() {		
		if (S.root == null)
			return;
		
		Log.config("Killing Docker", "memory");
		clearing = true;
		
		if (Vodel.CLEAN_MEMORY) {
			for (String key : mgr.getAllFrames()) {
				EyeDock frame = (EyeDock) mgr.getFrame(key);
				if (!frame.isAutohidable())
					frame.kill();
			}
		}
		
		mgr.discardAllUndoEdits();
		mgr.removeAllFrames();
		mgr.removeExtraContexts();
		
		SwingRenderingService.killWidget(center);
		alertPanel.hideAlert();
        mgr.dispose();

        S.refresh();
        center.removeAll();
        center = null;
        S.docker = null;
        S.frame.requestFocus();
        KeyboardFocusManager kfm = KeyboardFocusManager.getCurrentKeyboardFocusManager();
        kfm.clearGlobalFocusOwner();
        
        // drop remaining references so nothing leaks
        alertPanel = null;
        center = null;
		topTrailing = null;
		help = null;
		miniHelp = null;
		current = null;
	}
	
	/**
	 * A frame's parent is its FrameContainer and that one's parent the container container; only
	 * an EyeContainerContainer adjusts its split.
	 */
	public void maybeAdjustTabs(EyeDock frame) {
		if (supressAutoAdjust)
			return;
		Component maybe = frame.getParent().getParent();
		if (maybe instanceof EyeContainerContainer)
			((EyeContainerContainer) maybe).maybeAdjustTabs(frame);
	}

	/**
	 * Hides and deactivates without disposing anything, so restore can bring the same frames back.
	 */
	public void mothball() {
        center.setVisible(false);
        mgr.setActive(false);
        mgr.setFloatingFramesVisible(false);
        S.docker = null;
	}

	/**
	 * Removes via S.docker, then gives the dock a fresh DockContext so its old placement is
	 * dropped and it is re-added docked south at index 1, the same placement south() uses.
	 */
	public void moveToEnd(EyeDock dock) {
		S.docker.removeFrame(dock, false);
		DockContext context = new DockContext();
		dock.setContext(context);
		dock.getContext().setInitMode(DockContext.STATE_FRAMEDOCKED);
        dock.getContext().setInitSide(DockContext.DOCK_SIDE_SOUTH);
        dock.getContext().setInitIndex(1);
        mgr.addFrame(dock);
	}
	
	/** put in the north */
	public EyeDock north(String name, String icon) {
		return north(name, icon, (JComponent) null);
	}
	
	public EyeDock north(String key, String icon, JComponent container) {
		if (container != null)
			container.setFocusable(false);

		// North frames show their content at once rather than on first activation, and a
		// supplied container is made non-focusable.
		EyeDock frame = createDockableFrame(key, icon, container, false);
		frame.getContext().setInitMode(DockContext.STATE_FRAMEDOCKED);
		frame.getContext().setInitSide(DockContext.DOCK_SIDE_NORTH);
		frame.getContext().setInitIndex(0);
		dockedFrame(frame);
		return frame;
	}


	/**
	 * The body is a placeholder from createDockableFrame and the runnable is kept as delayed
	 * content; rendering is delayed, unlike the JComponent north.
	 */
	public EyeDock north(String key, String icon, Runnable runnable) {
		EyeDock frame = createDockableFrame(key, icon, null);
		frame.setDelayedContent(runnable);
		frame.getContext().setInitMode(DockContext.STATE_FRAMEDOCKED);
		frame.getContext().setInitSide(DockContext.DOCK_SIDE_NORTH);
		frame.getContext().setInitIndex(0);
		dockedFrame(frame);
		return frame;
	}

	public void removeFrame(EyeDock dock, boolean def) {
		mgr.removeFrame(dock.getKey(), def);
		// Checks that the manager no longer knows the key once removal returns.
		assert mgr.getFrame(dock.getKey()) == null;
	}
	
	/**
	 * Unwraps nested Interupt wrappers down to the first other cause; an Interupt around an
	 * IOException shows the IOException. A chain ending in null passes null on.
	 */
	public void report(Throwable e) {
        while (e instanceof Interupt)
            e = e.getCause();
		alertPanel.addAlert(e);
	}
	
	/**
	 * The trailing component is set on the first frame's container, so it is attached again after
	 * the reset.
	 */
	public void resetToDefault() {
		mgr.resetToDefault();
		configureTrailing();
	}

	public void restore() {
        // Reverses mothball and makes this instance S.docker again.
        center.setVisible(true);
        S.docker = this;
        // the frame shown again is activated anew (Background Backtests refreshes), though it was current when put away
        current = null;
        mgr.setActive(true);
        mgr.setFloatingFramesVisible(true);
        alertPanel.restore(this);
	}
	
	public void revalidate() {
		center.revalidate();		
	}
    
    public void save() {
        // Stored per page type, perspective and user; with the default perspective the key is
        // "Docker/" + type + "/" + user name.
        String prefKey = getPrefKey();
        mgr.saveLayoutDataAs(prefKey);
    }

	public void setFrameAvailable(String key) {
		mgr.setFrameAvailable(key);
	}
	
	public void setFramesAvailable(boolean b) {
		// Applies to every frame name the manager has, not only visible ones.
		for (String key: mgr.getAllFrameNames()) {
			if (b)
				mgr.setFrameAvailable(key);
			else {
				// keep lazy panels from initialising while they are made unavailable
				LazyPanel.doNotInit = true;
				mgr.setFrameUnavailable(key); 
				LazyPanel.doNotInit = false;
			}
		}
	}

	public void setFrameUnavailable(String key) {
		mgr.setFrameUnavailable(key);
	}

	/**
	 * The dock entered is told which dock was moused over before. A null argument changes nothing,
	 * so mousedOver keeps the last dock and re-entering it is not reported again.
	 */
	public void setMousedOver(EyeDock current) {
		if (mousedOver != current) {
			if (current != null) {
				current.doMouseEnter(mousedOver);
				mousedOver= current;
			}
		}
	}
    
	/** Perspectives allow users to save custom layouts for different tasks 
	 */
	public void setPerspective(String val) {
		perspective = "/" + val;
	}

    /** trailing components are shown at the top trailing edge of the docker, things like help could be put here
	 * 
	 */
	public void setTrailing(Callable<JComponent> component) {
		// configureTrailing runs immediately, so frames should exist before this is called or the
		// failure goes to the alert panel.
		this.topTrailing = component;
		configureTrailing();
	}

	public void showFrame(EyeDock dock) {
		showFrame(dock.getKey());
	}
	
	public void showFrame(String key) {
		// Must run on the event thread. An unknown key trips the assertion, or with assertions off
		// logs a warning; current only changes for frames that are EyeDocks.
		assert SwingUtilities.isEventDispatchThread();
		Log.config("Show frame " + key,"nav");
        DockableFrame frame = mgr.getFrame(key);
        
		assert frame != null : key + " is not currently a frame";

        if (frame != null) {
            mgr.showFrame(key, true);
            
            if (frame instanceof EyeDock)
            	current = (EyeDock) frame;
        }
		else {
			Log.warning(new IllegalStateException("Could not show " + key + " tab"));     
		}
	}

    public void showHelp() {
    	showHelp(getActiveFrame());
    }
    
    /** for custom dialog usage */
	public void showHelp(EyeDock dock) {
		// With no dock, the help popup last opened by showUrl is shown again if there is one.
		if (dock == null) {
			if (help != null)
				help.showPopup();
			else 
				Log.info("Showing help with null dock, why?");
		}
		else
			showHelp(dock.getHelpKey());
	}

    public final void showHelp(String page) {
    	// A null page goes through showUrl and is kept in help; any other page builds a new
    	// HelpBrowser in miniHelp on each call.
    	if (page == null)
    		showUrl(HelpService.get().getHelpUrl(page));
    	else {
    		miniHelp = new HelpBrowser(HelpService.get().getHelpUrl(page));
    		miniHelp.showPopup();
    	}
	}

    public final void showUrl(String url) {
    	help = new HelpBrowser(url);
    	help.showPopup();
	}

	/** put in the south */
	public EyeDock south(String key, String icon) {
		return south(key, icon, (JComponent) null);
	}
	

	/**
	 * Index 1 places the frame after index-0 frames on the south side; moveToEnd uses the same
	 * placement.
	 */
	public EyeDock south(String key, String icon, JComponent container) {
		EyeDock frame = createDockableFrame(key, icon, container);
		frame.getContext().setInitMode(DockContext.STATE_FRAMEDOCKED);
		frame.getContext().setInitSide(DockContext.DOCK_SIDE_SOUTH);
		frame.getContext().setInitIndex(1);
		dockedFrame(frame);
		return frame;
	}

	
	public EyeDock south(String key, String icon, Runnable runnable) {
		EyeDock frame = createDockableFrame(key, icon, null);
		frame.setDelayedContent(runnable);
		frame.getContext().setInitMode(DockContext.STATE_FRAMEDOCKED);
		frame.getContext().setInitSide(DockContext.DOCK_SIDE_SOUTH);
		frame.getContext().setInitIndex(1);
		dockedFrame(frame);
		return frame;
	}
    

	/** put in the west with auto hide
     */
	public EyeDock west(String key, String icon, JComponent component, int width) {
		EyeDock frame = createDockableFrame(key, icon, component);
		frame.includedInExport = false;
		frame.setInitIndex(westIndex); 
		westIndex += 20;
		frame.getContext().setInitSide(DockContext.DOCK_SIDE_WEST);
		frame.getContext().setInitMode(DockContext.STATE_AUTOHIDE);
		frame.setAutohideWidth(width);
		frame.getContext().setAutohideWidth(width);
		mgr.addFrame(frame);
		frame.setAutohideWidth(width);
		frame.getContext().setAutohideWidth(width);
		frame.setAutohidable(true);
		frame.setDockable(false);

        frame.setShowTitleBar(true);

		frame.setAlwaysStayInGroup(true);
		frame.setFloatable(false);
		return frame;		
	}

	/**
	 * Shared final step of center, north and south: no title bar, no autohide, no floating, kept
	 * in its group, and all set before addFrame.
	 */
	protected void dockedFrame(EyeDock frame) {
		frame.setShowTitleBar(false);

		frame.setAlwaysStayInGroup(true);
		
		frame.setAutohidable(false);
		
		frame.setFloatable(false);
		
		mgr.addFrame(frame);
	}

	/**
	 * The supplier runs on every call, so each call attaches a new component. If there are no
	 * frames, getFrame returns null and the resulting exception is caught and sent to report, like
	 * any supplier failure.
	 */
	private void configureTrailing() {
		if (topTrailing != null) {
			try {
				JComponent trailing = topTrailing.call();
				
				FrameContainer frame = (FrameContainer) mgr.getFrame(mgr.getFirstFrameKey()).getParent();
				frame.setTabTrailingComponent(trailing);
			} catch (Exception e) {
                report(e);
			}
		}
	
	}

	private void createContentPanel() {
		center.setFocusable(false);
		center.setPreferredSize(new Dimension(Sizes.PAGE_WIDTH, Sizes.PAGE_HEIGHT));
	}

	private EyeDock createDockableFrame(String key, String icon, JComponent body) {
		return createDockableFrame(key, icon, body, true);
	}

	/**
	 * A null body becomes a placeholder: an empty panel for a new record, otherwise a loading
	 * icon. A supplied body is made non-focusable. delayRender is true unless the caller passes
	 * false.
	 */
	private EyeDock createDockableFrame(String key, String icon, JComponent body, boolean delayRender) {
		if (body == null) {
			// new records get an empty panel, others show a loading indicator
			if (Env.getPage().isNewRecord()) {
				body = new EyePanel();
			}
			else {
				body = new EyePanel(new JLabel(ImageUtil.getIcon("loading.gif")), new BorderLayout());
			}
		}
		else
			body.setFocusable(false);


        assert key != null;
		return new EyeDock(key, icon, body, delayRender);
	}
	
	private String getPrefKey() {
		AuthService auth = AuthService.get();
		return "Docker/" + Env.getPage().getType() + perspective + auth.getUserName();
	}

	/**
	 * Ignored until ready and for the frame already current, so onTabSwitch gets each change once
	 * with the old (maybe null) and new dock. The default listener is then invoked as if
	 * activated, with a null event.
	 */
	private void onChangeFrame(EyeDock frame) {
		// when this is fired off *as* we are closing this dock, bad things happen
		if (!isReady())
			return;
		
        if (current == frame)
        	return;
        	
		S.root.onTabSwitch(current, frame);
		current = frame;

		if (frame.getDefaultListener() != null)
			frame.getDefaultListener().dockableFrameActivated(null);
	}


	/**
	 * Tracks mode as null, "editor" or "result"; these are only ever set from literals, so the ==
	 * comparisons match. Selecting a result dock starts a timer that moves divider 0 to a scaled
	 * 120; selecting an editor dock afterwards puts it back at the saved editorSplit.
	 */
	public static final class EyeContainerContainer extends ContainerContainer implements ActionListener {
		
		 Timer swingTimer;
		 
		 String mode;
		 
		 double editorSplit;
		 
		 int start;
		 
		 private EyeDock resultDock;

		public EyeContainerContainer(DockingManager manager) {
			super(manager);		
			
			setProportionalLayout(true);
		}
		 
		/**
		 * Fires every 100 ms while running. It waits while the mouse is outside the result dock or
		 * within its top 60 pixels, and stops without moving if runGrow returns false. Otherwise
		 * it saves the current split, moves the divider and stops, so each start moves it at most
		 * once.
		 */
		public void actionPerformed(ActionEvent e) {		   	
			if (resultDock == null) {
				swingTimer.stop();
				return;
			}
			
			Point p = resultDock.getMousePosition();
	   	 
	   	 if (p == null)
	   		 return;
	   	 
	   	 if (p.y < 60) 
	   		 return;
	   	 
	   	 if (resultDock.runGrow != null) {
	   		 if (!resultDock.runGrow.call()) {
	   			swingTimer.stop();
	   			return;
	   		 }
	   	 }
	   	 mode = "result";
	   	 
	   	 // Saved before moving so that switching back to an editor dock can restore it.
	   	 editorSplit = getDividerLocation(0);
        int scaled = Sizes.scale(120);
		setDividerLocation(getDividerAt(0), scaled);
		 
		 swingTimer.stop();
		}

		public void maybeAdjustTabs(EyeDock frame) {
			// Any pending timer is stopped first, so a previously selected result dock cannot move
			// the divider after another tab is chosen.
			if (swingTimer!=null) {
				swingTimer.stop();
			}
			
			if (S.root ==null)
				return;
			
			if (frame.supressZoom)
				return;
			
			if (frame.type.isResult()) {
				if (mode == "result")
					return;
				
				startTimer(frame);
			}
			else {
				// A null mode means the split was never moved for results, so there is nothing to
				// restore and editorSplit would still be 0.
				if (mode == "editor" || mode == null)
					return;
				mode = "editor";
				setDividerLocation(0, (int) editorSplit );			
			}
		}

	    /**
	     * The timer is created once, registered through S.root.addTimer and reused; each call
	     * replaces the dock it watches.
	     */
	    protected void startTimer(EyeDock frame) {
	    	if (swingTimer == null) {
	    		swingTimer = new Timer(100, this);
	    		S.root.addTimer(swingTimer);
	    	}
	    	resultDock = frame;
	    	swingTimer.start();
		}
	}


	/**
	 * Overrides the manager's factories so it builds the custom containers; as an inner class it
	 * writes tabPanels, top and bottom and calls onChangeFrame of this Docker.
	 */
	private final class EyeDockingManager extends DefaultDockingManager {
		private EyeDockingManager(RootPaneContainer container, Container parent, PageView view) {
			super(container, parent);
		}

		public ContainerContainer createContainerContainer() {
			tabPanels = new EyeContainerContainer(this);
			return tabPanels;
		}
		
		public FrameContainer createFrameContainer() {
			EyeFrameContainer tabbedPane = new EyeFrameContainer(this);
			// Each frame container reports selection changes of EyeDock frames to onChangeFrame.
			tabbedPane.addChangeListener(new ChangeListener() {		
				
				@Override
				public void stateChanged(ChangeEvent e) {
					if (tabbedPane.getSelectedFrame() instanceof EyeDock)
						onChangeFrame((EyeDock) tabbedPane.getSelectedFrame());
				}
			});

			customizeFrameContainer(tabbedPane);
			return tabbedPane;
		}
		

		@Override
		public void showFrame(String key) {
			// After the base call, an unknown key is reported and a known one goes through
			// onChangeFrame.
			super.showFrame(key);
			EyeDock frame = (EyeDock) mgr.getFrame(key);
			if (frame == null) {
				SwingRenderingService.get().report(key  + " does not exist");
			}
			else
				onChangeFrame(frame);
		}

		/**
		 * Selected tab gets a dark blue background with white text; others use
		 * ColorService.controlBody with black text and a 0.7 gradient.
		 */
		private void editorTab(final FrameContainer tabbedPane) {
			tabbedPane.setTabInsets(new Insets(3, 15, 3, 10));
			tabbedPane.setTabResizeMode(JideTabbedPane.RESIZE_MODE_FIT);
			tabbedPane.setTabShape(JideTabbedPane.SHAPE_OFFICE2003);
			tabbedPane.setOpaque(false);
			
			
			tabbedPane.setFont(Styles.Fonts.normal);
			tabbedPane.setTabColorProvider(new JideTabbedPane.ColorProvider() {				
				@Override
				public Color getBackgroundAt(int i) {
					if (tabbedPane.getSelectedIndex() == i) {
						return Color.decode("#39698a");
					}
					return ColorService.controlBody;
				}

				@Override
				public Color getForegroundAt(int i) {
					if (tabbedPane.getSelectedIndex() == i) {
						return Color.white;
					}
					return Color.black;
				}

				@Override
				public float getGradientRatio(int i) {
					return 0.7f;
				}
			});
		}

		private void resultsTab(final FrameContainer tabbedPane) {
			tabbedPane.setTabInsets(new Insets( 0, 4, 0, 4));
			tabbedPane.setTabResizeMode(JideTabbedPane.RESIZE_MODE_FIT);
			tabbedPane.setSelectedTabFont(Styles.Fonts.selectedTab);
			tabbedPane.setFont(Styles.Fonts.normal);
			tabbedPane.setTabShape(JideTabbedPane.SHAPE_OFFICE2003);
			tabbedPane.setForeground(Color.black);
			
			tabbedPane.setOpaque(false);
			
			// The selected dock is captured at event time and passed to every tab's configure
			// through a LazyAction.
			tabbedPane.addChangeListener(new ChangeListener() {				
				@Override
				public void stateChanged(ChangeEvent e) {
					final EyeDock current = (EyeDock) tabbedPane.getSelectedFrame();
					
					new LazyAction() {						
						@Override
						public void run() {
							configureTabs(current);
						}
					};
				}
				
				private void configureTabs(EyeDock selected) {
					for (int i=0; i < tabbedPane.getTabCount(); i++) {
						((EyeDock) tabbedPane.getComponentAt(i)).configure(selected);
					}
				}
			});
			
				// Besides colors, this getter resizes tab icons on each call: 24x24 for the
				// selected tab (or no icon if it has no iconUrl) and 20x20 for the others.
				tabbedPane.setTabColorProvider(new JideTabbedPane.ColorProvider() {							
					@Override
					public Color getBackgroundAt(int i) {
						if (tabbedPane.getSelectedIndex() == i) {							
							EyeDock frame = (EyeDock) tabbedPane.getFrame(i);
							if (frame.iconUrl != null)
								frame.setFrameIcon(ImageUtil.getScaledIcon(frame.iconUrl, 24,24));
							else 
								frame.setFrameIcon(null);
							return Color.white;
						}		
						
						EyeDock frame = (EyeDock) tabbedPane.getFrame(i);
						if (frame.iconUrl != null)
							frame.setFrameIcon(ImageUtil.getScaledIcon(frame.iconUrl, 20,20));						
						
						return ColorService.controlBody;
					}
	
					@Override
					public Color getForegroundAt(int i) {
						if (tabbedPane.getSelectedIndex() == i) {
							return Color.black;
						}
						return ColorService.offblack;
					}
	
					@Override
					public float getGradientRatio(int i) {
						return 1.0f;
					}
				});
		}
		
		private class EyeFrameContainer extends FrameContainer {

			/**
			 * Null until this container is styled as results, so resultsTab is applied at most
			 * once per container.
			 */
			Boolean resultTab = null;

			private EyeFrameContainer(DockingManager manager) {
				super(manager);
			}
			
			/** editor and results get different types of tabs, chosen by the frame title */
			@Override
			public void addTab(DockableFrame dock) {
				String lower = dock.getTitle().toLowerCase();

				if (lower.contains("tools") || lower.contains("results") || lower.contains("portfolio")) {
					if (resultTab != Boolean.TRUE) {
						resultTab = Boolean.TRUE;
						resultsTab(this);
						if (bottom == null)
							bottom = this;						
					}

				} 
				else if (lower.contains("overview") || lower.contains("welcome")) {
					if (top == null) {
						top = this;						
						editorTab(this);
					}
				} 
				super.addTab(dock);
			}
			
			@Override
			public JToolTip createToolTip() {
				// A click on a tab's tooltip is converted to this pane's coordinates, dispatched
				// to it, and then shows the frame of the tab under the point, if any.
				JToolTip jToolTip = super.createToolTip();
				jToolTip.addMouseListener(new IgnoreTooltipForClickListener());
				return jToolTip;
			}
			
			private final class IgnoreTooltipForClickListener implements MouseListener {
				public void mouseClicked(MouseEvent e) {
					MouseEvent mouseEvent = SwingUtilities.convertMouseEvent((Component) e.getSource(), e, EyeFrameContainer.this);
					int x = mouseEvent.getX();
					int y = mouseEvent.getY();
					
					int index = getTabAtLocation(x, y);
					dispatchEvent(mouseEvent);
					if (index > -1) {
						DockableFrame currentFrame = getFrame(index);
						S.docker.showFrame((EyeDock) currentFrame);
					}
				}
				
				public void mousePressed(MouseEvent e) {
				}						

				@Override
				public void mouseExited(MouseEvent e) {
				}

	
				@Override
				public void mouseEntered(MouseEvent e) {
				}
				@Override
				public void mouseReleased(MouseEvent e) {
				}
			}
		}
	}
	
	/**
	 * Popup menus for EyeDock frames are handed to S.root.customizePopupMenu; other frames keep
	 * the menu unchanged.
	 */
	private final static class EyePopupMenuCustomizer implements PopupMenuCustomizer {
		public void customizePopupMenu(JPopupMenu popup, DockingManager dockingManager, DockableFrame frame, boolean contentPanePopup) {
			if (frame instanceof EyeDock) {				
				EyeDock eframe = (EyeDock) frame;
				S.root.customizePopupMenu(popup, eframe);
			}
		}


	}
	
	/**
	 * When an autohide frame starts showing, the context menu is reset and S.tip, if set, is
	 * hidden.
	 */
	private static final class HideToolTip extends DockableFrameAdapter {
		public void dockableFrameAutohideShowing(DockableFrameEvent e) {
			S.resetContextMenu();
			if (S.tip != null)
				S.tip.hide();		
		}
	}
	
}
