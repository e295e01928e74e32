package com.jidesoft.docking;

import com.jidesoft.docking.event.DockableFrameEvent;
import com.jidesoft.docking.event.DockableFrameListener;
import com.jidesoft.swing.JideButton;
import com.jidesoft.swing.JideSplitPane;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Stands in for the commercial JIDE DefaultDockingManager.
 * It lays its frames out in the content container:
 * docked frames as tabs of one FrameContainer per side (north, south, west, east; the centre frames are
 * tabs of the north one), split by ContainerContainers; autohide frames as buttons on a side bar that slide
 * the frame out over the layout in an AutoHideContainer. Frames are placed by their DockContext.
 */
public class DefaultDockingManager implements DockingManager {
    private static final String[] BORDER = {BorderLayout.CENTER, BorderLayout.NORTH, BorderLayout.SOUTH, BorderLayout.WEST, BorderLayout.EAST};

    boolean sideDockAllowed = true;
    private final RootPaneContainer root;
    private final Container content;
    private final Map<String, DockableFrame> frames = new LinkedHashMap<>();
    private final Set<String> hidden = new HashSet<>();
    /** frames made unavailable, each with whether it was showing then */
    private final Map<String, Boolean> unavailable = new HashMap<>();
    private final List<DockableFrameListener> listeners = new ArrayList<>();
    private final FrameContainer[] groups = new FrameContainer[5];
    private final JPanel[] sidebars = new JPanel[5];
    private final Map<DockableFrame, JComponent> sideButtons = new HashMap<>();
    private final AutoHideContainer autohide = new AutoHideContainer();
    /** A press outside the slid-out frame slides it back; a press in a frame of this manager activates that frame. */
    private final AWTEventListener outsideClick = e -> {
        if (e.getID() != MouseEvent.MOUSE_PRESSED)
            return;
        Component c = (Component) e.getSource();
        if (!SwingUtilities.isDescendingFrom(c, autohide))
            stopShowingAutohideFrameImmediately();
        DockableFrame f = (DockableFrame) (c instanceof DockableFrame ? c : SwingUtilities.getAncestorOfClass(DockableFrame.class, c));
        if (f != null && f.manager == this)
            activate(f);
    };
    private ContainerContainer outer, inner;
    private PopupMenuCustomizer customizer;
    private String activeKey;
    private DockableFrame autohideShowing;
    private Timer hover;
    private int initDelay;
    private boolean hideNewlyAdded, sidebarRollover, continuousLayout;

    public DefaultDockingManager(RootPaneContainer root, Container content) {
        this.root = root;
        this.content = content;
        content.setLayout(new BorderLayout());
        for (int side = DockContext.DOCK_SIDE_NORTH; side <= DockContext.DOCK_SIDE_EAST; side++) {
            sidebars[side] = new JPanel();
            sidebars[side].setLayout(new BoxLayout(sidebars[side], side < DockContext.DOCK_SIDE_WEST ? BoxLayout.X_AXIS : BoxLayout.Y_AXIS));
            content.add(sidebars[side], BORDER[side]);
        }
        Toolkit.getDefaultToolkit().addAWTEventListener(outsideClick, AWTEvent.MOUSE_EVENT_MASK);
    }

    public ContainerContainer createContainerContainer() {
        return new ContainerContainer(this);
    }

    public FrameContainer createFrameContainer() {
        FrameContainer c = new FrameContainer(this);
        customizeFrameContainer(c);
        return c;
    }

    /** Makes selecting a tab activate its frame and a right click on a tab open the customized popup menu. */
    protected void customizeFrameContainer(FrameContainer c) {
        c.addChangeListener(e -> {
            if (!c.adding)
                activate(c.getSelectedFrame());
        });
        c.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                popup(e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                popup(e);
            }

            private void popup(MouseEvent e) {
                int i = c.getTabAtLocation(e.getX(), e.getY());
                if (!e.isPopupTrigger() || customizer == null || i < 0)
                    return;
                JPopupMenu menu = new JPopupMenu();
                customizer.customizePopupMenu(menu, DefaultDockingManager.this, c.getFrame(i), false);
                if (menu.getComponentCount() > 0)
                    menu.show(c, e.getX(), e.getY());
            }
        });
    }

    public void setPopupMenuCustomizer(PopupMenuCustomizer customizer) {
        this.customizer = customizer;
    }

    /** Listens to the events of every frame of this manager. */
    public void addDockableFrameListener(DockableFrameListener l) {
        listeners.add(l);
    }

    public void addFrame(DockableFrame frame) {
        frames.put(frame.getKey(), frame);
        frame.manager = this;
        if (hideNewlyAdded)
            hidden.add(frame.getKey());
        else {
            place(frame);
            // a frame in front on its side is shown, once the page adding it is built
            if (frame.getParent() instanceof FrameContainer && ((FrameContainer) frame.getParent()).getSelectedComponent() == frame)
                SwingUtilities.invokeLater(() -> fire(frame, DockableFrameEvent.DOCKABLE_FRAME_SHOWN));
        }
    }

    public DockableFrame getFrame(String key) {
        return frames.get(key);
    }

    public List<String> getAllFrameNames() {
        return new ArrayList<>(frames.keySet());
    }

    public List<String> getAllFrames() {
        return getAllFrameNames();
    }

    public List<String> getAllVisibleFrameKeys() {
        List<String> keys = getAllFrameNames();
        keys.removeAll(hidden);
        return keys;
    }

    public String getActiveFrameKey() {
        return activeKey;
    }

    /** First of the docked frames in tab order: north, west, east, south. */
    public String getFirstFrameKey() {
        List<String> order = order();
        return order.isEmpty() ? null : order.get(0);
    }

    public String getNextFrame(String key) {
        return step(key, 1);
    }

    public String getPreviousFrame(String key) {
        return step(key, -1);
    }

    public String getAutohideShowingFrame() {
        return autohideShowing == null ? null : autohideShowing.getKey();
    }

    public void showFrame(String key) {
        showFrame(key, true);
    }

    /** Shows the frame if hidden, brings its tab to front (or slides it out) and, if asked, activates it. */
    public void showFrame(String key, boolean activate) {
        DockableFrame f = frames.get(key);
        if (f == null || unavailable.containsKey(key))
            return;
        reveal(f);
        if (f.getContext().initMode == DockContext.STATE_AUTOHIDE)
            slideOut(f);
        else {
            stopShowingAutohideFrameImmediately();
            ((FrameContainer) f.getParent()).setSelectedComponent(f);
        }
        if (activate)
            activate(f);
    }

    public void hideFrame(String key) {
        DockableFrame f = frames.get(key);
        if (f != null && hidden.add(key))
            unplace(f);
    }

    /** Hides the frame until setFrameAvailable, which shows it again if it was showing. */
    public void setFrameUnavailable(String key) {
        if (frames.containsKey(key) && !unavailable.containsKey(key)) {
            unavailable.put(key, !hidden.contains(key));
            hideFrame(key);
        }
    }

    public void setFrameAvailable(String key) {
        if (Boolean.TRUE.equals(unavailable.remove(key)))
            reveal(frames.get(key));
    }

    public void removeFrame(String key) {
        DockableFrame f = frames.remove(key);
        if (f == null)
            return;
        unavailable.remove(key);
        if (!hidden.remove(key))
            unplace(f);
        f.manager = null;
    }

    /** The flag is not used by this stand-in: the frame is always removed at once. */
    public void removeFrame(String key, boolean idle) {
        removeFrame(key);
    }

    public void removeAllFrames() {
        for (String key : getAllFrameNames())
            removeFrame(key);
    }

    /**
     * Lays every available frame out again at its init side, showing the hidden ones. A frame
     * unplaced or placed here may add frames as it fills its content (a dock's delayed content).
     */
    public void resetToDefault() {
        for (DockableFrame f : new ArrayList<>(frames.values()))
            if (!hidden.contains(f.getKey()))
                unplace(f);
        hidden.clear();
        for (DockableFrame f : new ArrayList<>(frames.values()))
            if (unavailable.containsKey(f.getKey()))
                hidden.add(f.getKey());
            else
                place(f);
    }

    public void stopShowingAutohideFrameImmediately() {
        if (autohideShowing == null)
            return;
        autohideShowing = null;
        autohide.removeAll();
        Container p = autohide.getParent();
        if (p != null) {
            p.remove(autohide);
            p.repaint();
        }
    }

    /**
     * An inactive manager shows no slid-out frame. Made active again (its page back in view), it shows and
     * activates its active frame if docked, else the frame in front on the first side.
     */
    public void setActive(boolean active) {
        if (!active) {
            stopShowingAutohideFrameImmediately();
            return;
        }
        DockableFrame f = frames.get(activeKey);
        if ((f == null || !(f.getParent() instanceof FrameContainer)) && getFirstFrameKey() != null)
            f = ((FrameContainer) frames.get(getFirstFrameKey()).getParent()).getSelectedFrame();
        if (f != null)
            showFrame(f.getKey());
    }

    public void setHideNewlyAddedFrames(boolean hide) {
        hideNewlyAdded = hide;
    }

    /** Whether moving the mouse onto a side bar button slides its frame out, after the init delay. */
    public void setSidebarRollover(boolean rollover) {
        sidebarRollover = rollover;
    }

    public void setInitDelay(int millis) {
        initDelay = millis;
    }

    public void setContinuousLayout(boolean continuous) {
        continuousLayout = continuous;
    }

    public void setSideDockAllowed(boolean allowed) {
        sideDockAllowed = allowed;
    }

    public void dispose() {
        Toolkit.getDefaultToolkit().removeAWTEventListener(outsideClick);
        stopShowingAutohideFrameImmediately();
        removeAllFrames();
        listeners.clear();
        content.removeAll();
    }

    // This stand-in offers no floating, dragging, undo, saved layouts or workspace, so the calls below have nothing to do.

    public void setShowWorkspace(boolean show) {
    }

    public static void setExclusive(boolean exclusive) {
    }

    public void beginLoadLayoutData() {
    }

    public void saveLayoutDataAs(String name) {
    }

    public void discardAllUndoEdits() {
    }

    public void removeExtraContexts() {
    }

    public void setAutohidable(boolean b) {
    }

    public void setCrossDraggingAllowed(boolean b) {
    }

    public void setFloatingFramesVisible(boolean b) {
    }

    public void setHideFloatingFramesOnSwitchOutOfApplication(boolean b) {
    }

    public void setHideFloatingFramesWhenDeactivate(boolean b) {
    }

    public void setInitSplitPriority(int priority) {
    }

    public void setNestedFloatingAllowed(boolean b) {
    }

    public void setPreserveStateOnDragging(boolean b) {
    }

    public void setRearrangable(boolean b) {
    }

    public void setSteps(int steps) {
    }

    public void setTabDockAllowed(boolean b) {
    }

    public void setUseGlassPaneEnabled(boolean b) {
    }

    private void activate(DockableFrame f) {
        if (f == null || f.getKey().equals(activeKey))
            return;
        DockableFrame old = frames.get(activeKey);
        if (old != null)
            old.active = false;
        activeKey = f.getKey();
        f.active = true;
        fire(f, DockableFrameEvent.DOCKABLE_FRAME_ACTIVATED);
        f.requestFocus();
    }

    private void fire(DockableFrame f, int id) {
        DockableFrameEvent e = new DockableFrameEvent(f, id);
        List<DockableFrameListener> all = new ArrayList<>(f.listeners);
        all.addAll(listeners);
        for (DockableFrameListener l : all)
            if (id == DockableFrameEvent.DOCKABLE_FRAME_SHOWN)
                l.dockableFrameShown(e);
            else if (id == DockableFrameEvent.DOCKABLE_FRAME_ACTIVATED)
                l.dockableFrameActivated(e);
            else
                l.dockableFrameAutohideShowing(e);
    }

    private void reveal(DockableFrame f) {
        if (hidden.remove(f.getKey())) {
            place(f);
            fire(f, DockableFrameEvent.DOCKABLE_FRAME_SHOWN);
        }
    }

    private void place(DockableFrame f) {
        int side = f.getContext().initSide;
        if (f.getContext().initMode == DockContext.STATE_AUTOHIDE) {
            JideButton b = new JideButton(f.tabTitle, f.icon);
            b.addActionListener(e -> showFrame(f.getKey()));
            MouseAdapter rollover = new MouseAdapter() {
                // the mouse moving on the button, not a menu closing over it (Window › Help), slides the frame out
                @Override
                public void mouseMoved(MouseEvent e) {
                    if (sidebarRollover && f != autohideShowing && (hover == null || !hover.isRunning())) {
                        hover = new Timer(initDelay, a -> showFrame(f.getKey()));
                        hover.setRepeats(false);
                        hover.start();
                    }
                }

                @Override
                public void mouseExited(MouseEvent e) {
                    if (hover != null)
                        hover.stop();
                }
            };
            b.addMouseListener(rollover);
            b.addMouseMotionListener(rollover);
            sideButtons.put(f, b);
            sidebars[side].add(b);
        } else {
            // an editor page's editors are tabs beside its Overview
            if (side == DockContext.DOCK_SIDE_CENTER)
                side = DockContext.DOCK_SIDE_NORTH;
            if (groups[side] == null)
                groups[side] = createFrameContainer();
            groups[side].addTab(f);
        }
        relayout();
    }

    private void unplace(DockableFrame f) {
        if (f == autohideShowing)
            stopShowingAutohideFrameImmediately();
        if (f.getKey().equals(activeKey)) {
            f.active = false;
            activeKey = null;
        }
        JComponent b = sideButtons.remove(f);
        if (b != null)
            b.getParent().remove(b);
        else if (f.getParent() != null)
            f.getParent().remove(f);
        relayout();
    }

    private void relayout() {
        if (inner == null) {
            outer = createContainerContainer();
            inner = createContainerContainer();
            outer.setOrientation(JideSplitPane.HORIZONTAL_SPLIT);
            inner.setOrientation(JideSplitPane.VERTICAL_SPLIT);
            outer.setContinuousLayout(continuousLayout);
            inner.setContinuousLayout(continuousLayout);
            content.add(outer, BorderLayout.CENTER);
        }
        fill(inner, group(DockContext.DOCK_SIDE_NORTH), group(DockContext.DOCK_SIDE_SOUTH));
        fill(outer, group(DockContext.DOCK_SIDE_WEST), inner, group(DockContext.DOCK_SIDE_EAST));
        content.revalidate();
        content.repaint();
    }

    private Component group(int side) {
        return groups[side] != null && groups[side].getTabCount() > 0 ? groups[side] : null;
    }

    /** Gives the split pane the non-null parts as panes, leaving it (and its dividers) alone if it has them already. */
    private static void fill(JideSplitPane split, Component... parts) {
        List<Component> want = new ArrayList<>(), have = new ArrayList<>();
        for (Component c : parts)
            if (c != null)
                want.add(c);
        for (int i = 0; i < split.getPaneCount(); i++)
            have.add(split.getPaneAt(i));
        if (!want.equals(have)) {
            while (split.getPaneCount() > 0)
                split.removePane(0);
            want.forEach(split::addPane);
        }
    }

    private void slideOut(DockableFrame f) {
        if (f == autohideShowing)
            return;
        stopShowingAutohideFrameImmediately();
        autohideShowing = f;
        autohide.add(f);
        JLayeredPane layers = root.getLayeredPane();
        Component area = outer != null ? outer : content;
        Rectangle r = SwingUtilities.convertRectangle(area.getParent(), area.getBounds(), layers);
        int side = f.getContext().initSide, size = f.getContext().autohideWidth;
        Dimension pref = f.getPreferredSize();
        if (side == DockContext.DOCK_SIDE_NORTH || side == DockContext.DOCK_SIDE_SOUTH) {
            size = size > 0 ? size : pref.height;
            r.y += side == DockContext.DOCK_SIDE_SOUTH ? r.height - size : 0;
            r.height = size;
        } else {
            size = size > 0 ? size : pref.width;
            r.x += side == DockContext.DOCK_SIDE_EAST ? r.width - size : 0;
            r.width = size;
        }
        autohide.setBounds(r);
        layers.add(autohide, JLayeredPane.PALETTE_LAYER);
        autohide.validate();
        autohide.repaint();
        fire(f, DockableFrameEvent.DOCKABLE_FRAME_AUTOHIDE_SHOWING);
    }

    private List<String> order() {
        List<String> keys = new ArrayList<>();
        for (int side : new int[] {DockContext.DOCK_SIDE_NORTH, DockContext.DOCK_SIDE_WEST, DockContext.DOCK_SIDE_EAST, DockContext.DOCK_SIDE_SOUTH})
            for (int i = 0; groups[side] != null && i < groups[side].getTabCount(); i++)
                keys.add(groups[side].getFrame(i).getKey());
        return keys;
    }

    /** The docked frame d places after (or before) the given one in tab order, wrapping round; the first if it is not docked. */
    private String step(String key, int d) {
        List<String> order = order();
        if (order.isEmpty())
            return null;
        int i = order.indexOf(key);
        return order.get(Math.floorMod(i < 0 ? 0 : i + d, order.size()));
    }
}
