package com.jidesoft.docking;

import com.jidesoft.docking.event.DockableFrameListener;
import com.jidesoft.swing.JideButton;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Stands in for the commercial JIDE DockableFrame.
 * A panel with a title bar and a content pane that a DefaultDockingManager shows as a tab or as an autohide frame.
 */
public class DockableFrame extends JComponent {
    final List<DockableFrameListener> listeners = new ArrayList<>();
    String tabTitle;
    Icon icon;
    Color tabBackground;
    boolean active;
    DefaultDockingManager manager;
    private final String key;
    private boolean autohidable;
    private DockContext context = new DockContext();
    private Container contentPane = new JPanel();
    private JComponent defaultFocus;
    private final JLabel titleLabel;
    private final JPanel titleBar = new JPanel(new BorderLayout()), buttons = new JPanel(new FlowLayout(FlowLayout.TRAILING, 0, 0));

    /** The key is also the frame's title, its first tab title and its component name. */
    public DockableFrame(String key, Icon icon) {
        this.key = key;
        setName(key);
        this.tabTitle = key;
        this.icon = icon;
        titleLabel = new JLabel(key, icon, JLabel.LEADING);
        buttons.setOpaque(false);
        titleBar.add(titleLabel, BorderLayout.CENTER);
        titleBar.add(buttons, BorderLayout.EAST);
        setLayout(new BorderLayout());
        add(titleBar, BorderLayout.NORTH);
        add(contentPane, BorderLayout.CENTER);
    }

    public String getKey() {
        return key;
    }

    /**
     * In this stub the title is always the key. The JIDE frame keeps a title of its own, which
     * setTitle can change.
     */
    public String getTitle() {
        return key;
    }

    public Container getContentPane() {
        return contentPane;
    }

    public void setContentPane(Container contentPane) {
        remove(this.contentPane);
        this.contentPane = contentPane;
        add(contentPane, BorderLayout.CENTER);
        revalidate();
        repaint();
    }

    public DockContext getContext() {
        return context;
    }

    public void setContext(DockContext context) {
        this.context = context;
    }

    public void setInitIndex(int index) {
        context.setInitIndex(index);
    }

    public void setAutohideWidth(int width) {
        context.setAutohideWidth(width);
    }

    public void setTabTitle(String title) {
        tabTitle = title;
        updateTab();
    }

    /** The title on the frame's tab: its tab title, or its title while the tab title is empty. */
    String shownTabTitle() {
        return tabTitle == null || tabTitle.isEmpty() ? getTitle() : tabTitle;
    }

    public void setFrameIcon(Icon icon) {
        this.icon = icon;
        titleLabel.setIcon(icon);
        updateTab();
    }

    public void setTabBackground(Color color) {
        tabBackground = color;
        updateTab();
    }

    /** The tip is shown on the frame and on its tab. */
    @Override
    public void setToolTipText(String text) {
        super.setToolTipText(text);
        updateTab();
    }

    public void setShowTitleBar(boolean show) {
        titleBar.setVisible(show);
    }

    /** Adds a button for the action to the title bar. */
    public void addAdditionalButtonActions(Action action) {
        buttons.add(new JideButton(action));
    }

    public JComponent getDefaultFocusComponent() {
        return defaultFocus;
    }

    public void setDefaultFocusComponent(JComponent component) {
        defaultFocus = component;
    }

    /** Focuses the default focus component, if any; the manager calls this when it activates the frame. */
    @Override
    public void requestFocus() {
        if (defaultFocus != null)
            defaultFocus.requestFocus();
    }

    public boolean isActive() {
        return active;
    }

    public boolean isAutohidable() {
        return autohidable;
    }

    public void setAutohidable(boolean autohidable) {
        this.autohidable = autohidable;
    }

    public boolean isSideDockAllowed() {
        return manager == null || manager.sideDockAllowed;
    }

    public void addDockableFrameListener(DockableFrameListener l) {
        listeners.add(l);
    }

    public void removeDockableFrameListener(DockableFrameListener l) {
        listeners.remove(l);
    }

    public void dispose() {
        listeners.clear();
        removeAll();
        defaultFocus = null;
    }

    // Frames here cannot be dragged, floated or closed by the user and layouts are not saved, so these
    // flags have nothing to govern.

    public void setAlwaysStayInGroup(boolean b) {
    }

    public void setDockable(boolean b) {
    }

    public void setFloatable(boolean b) {
    }

    public void setHidable(boolean b) {
    }

    public void setTransient(boolean b) {
    }

    private void updateTab() {
        if (getParent() instanceof FrameContainer)
            ((FrameContainer) getParent()).updateTab(this);
    }
}
