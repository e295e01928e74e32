package eye.vodel;

import eye.util.Namable;
import eye.util.PrettyPrintable;
import eye.vodel.event.VodelRefreshEvent;
import eye.vodel.page.Env;
import eye.vodel.page.PageVodel;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

/**
 * A node of the view-model tree. Named nodes are registered in the page's Env while they hang
 * below the live page; the widget rendering them is linked back through getWidget().
 */
public class Vodel implements Namable, PrettyPrintable {

    /** Lets Env.clear kill globals, which are otherwise only detached. */
    public static boolean CAN_KILL_GLOBAL = false;
    /** Kill the widgets of a page that goes away, to free their memory. */
    public static boolean CLEAN_MEMORY = true;

    public boolean global;
    public boolean killed;

    private String name;
    private String label;
    private String toolTip;
    private String type;
    private boolean local = true;
    private boolean neverRendered;
    private Vodel parent;
    private final List<Vodel> children = new ArrayList<>();
    private JComponent widget;
    private List<VodelRefreshEvent.VodelRefreshHandler> refreshHandlers;

    public <V extends Vodel> V add(V child) {
        return add(children.size(), child);
    }

    public <V extends Vodel> V add(int index, V child) {
        // The child leaves its former parent first, so it never sits in two child lists.
        child.removeFromParent();
        ((Vodel) child).parent = this;
        children.add(index, child);
        // Names are registered only below the page of the current Env; elsewhere they are
        // registered when the subtree is attached.
        if (inCurrentEnv())
            child.attach();
        return child;
    }

    public void addVodelRefreshHandler(VodelRefreshEvent.VodelRefreshHandler handler) {
        if (refreshHandlers == null)
            refreshHandlers = new ArrayList<>();
        refreshHandlers.add(handler);
    }

    public void clearWidget() {
        widget = null;
    }

    public Vodel getChild(int index) {
        return children.get(index);
    }

    public int getChildCount() {
        return children.size();
    }

    public Children getChildren() {
        return new Children(this);
    }

    public String getLabel() {
        return label != null ? label : name;
    }

    public Object getLastChild() {
        return children.isEmpty() ? null : children.get(children.size() - 1);
    }

    @Override
    public String getName() {
        return name;
    }

    /** The nearest page above, or this if it is a page. */
    public PageVodel getPage() {
        Vodel v = this;
        // Returns this when called on a page, and null when no page lies above.
        while (v != null && !(v instanceof PageVodel))
            v = v.parent;
        return (PageVodel) v;
    }

    public Vodel getParent() {
        return parent;
    }

    public String getToolTip() {
        return toolTip;
    }

    /** Key the rendering service chooses a view by; null unless set. */
    public String getType() {
        return type;
    }

    public JComponent getWidget() {
        return widget;
    }

    public int indexOf(Vodel child) {
        return children.indexOf(child);
    }

    /** True for this vodel itself and for everything below ancestor. */
    public boolean isDescendantOf(Vodel ancestor) {
        for (Vodel v = this; v != null; v = v.parent)
            if (v == ancestor)
                return true;
        return false;
    }

    /** Not killed and hanging below the current live page. */
    public boolean isLive() {
        if (killed)
            return false;
        PageVodel page = getPage();
        // page != this makes a page itself not live by this test.
        return page != null && page != this && page.isLive();
    }

    public boolean isLocal() {
        return local;
    }

    public boolean isNeverRendered() {
        return neverRendered;
    }

    public boolean isRendered() {
        return widget != null;
    }

    /**
     * Kills the subtree: names are dropped from the Env and widgets unlinked. Globals below are
     * only detached unless CAN_KILL_GLOBAL is set.
     * @param detach also remove this vodel from its parent
     */
    public void kill(boolean detach) {
        // A protected global is only detached: its children are not killed, its name stays
        // registered and killed stays false.
        if (global && !CAN_KILL_GLOBAL) {
            removeFromParent();
            return;
        }
        // A copy is needed because a global child removes itself from this list.
        for (Vodel child : new ArrayList<>(children))
            child.kill(false);
        // Deregisters only while the name still maps to this vodel, so a vodel that has since
        // taken the name stays registered.
        if (name != null && !global && inCurrentEnv() && Env.get(name) == this)
            Env.deregister(this);
        killed = true;
        clearWidget();
        if (detach)
            removeFromParent();
    }

    /** Hook to bring the vodel into its canonical form; nothing to do here. */
    public void normalize() {
    }

    public void refresh(String propName) {
        if (refreshHandlers == null)
            return;
        VodelRefreshEvent event = new VodelRefreshEvent(this, propName);
        for (VodelRefreshEvent.VodelRefreshHandler h : new ArrayList<>(refreshHandlers))
            h.onRefresh(event);
    }

    public void remove(Vodel child) {
        if (children.remove(child))
            child.parent = null;
    }

    public void removeFromParent() {
        if (parent != null)
            parent.remove(this);
    }

    public void requestFocus() {
        if (widget != null)
            widget.requestFocus();
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setLocal(boolean local) {
        this.local = local;
    }

    public void setName(String name) {
        // inEnv is worked out once, so the old name is dropped and the new one registered under
        // the same test.
        boolean inEnv = !global && inCurrentEnv();
        if (inEnv && this.name != null && Env.get(this.name) == this)
            Env.deregister(this);
        this.name = name;
        if (inEnv && name != null)
            Env.register(this);
    }

    public void setNeverRendered(boolean neverRendered) {
        this.neverRendered = neverRendered;
    }

    public void setToolTip(String toolTip) {
        this.toolTip = toolTip;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setWidget(JComponent widget) {
        this.widget = widget;
    }

    @Override
    public String toHandle() {
        // For example "CheckBoxVodel:autosave"; without a name the label is used instead.
        return getClass().getSimpleName() + ":" + (name != null ? name : getLabel());
    }

    @Override
    public void toPrettyString(String indent, StringBuilder sb) {
        sb.append(indent).append(toHandle());
        for (Vodel child : children)
            child.toPrettyString(indent + "  ", sb);
    }

    @Override
    public String toString() {
        return toHandle();
    }

    /** Registers this subtree's named vodels with the current Env; globals stay out of it. */
    protected void attach() {
        // Attaching clears killed, so a killed vodel that is added again counts as alive.
        killed = false;
        // A global stops here, so no name in its subtree is registered.
        if (global)
            return;
        if (name != null)
            Env.register(this);
        for (Vodel child : children)
            child.attach();
    }

    /** Whether this vodel hangs below the page of the current Env. */
    protected boolean inCurrentEnv() {
        PageVodel page = getPage();
        // A page without an Env never counts as current.
        return page != null && page.env != null && page.env == Env.get();
    }

    /** The children of one vodel, seen as a whole. */
    public static class Children {
        private final Vodel owner;

        Children(Vodel owner) {
            this.owner = owner;
        }

        /** Moves all children of from to the end of the owner. */
        public void addAll(Vodel from) {
            // A copy is needed because each add takes the child out of from's list.
            for (Vodel c : new ArrayList<>(from.children))
                owner.add(c);
        }

        /** Appends every descendant, depth first. */
        public void dump(List out) {
            for (Vodel c : owner.children) {
                out.add(c);
                c.getChildren().dump(out);
            }
        }

        public void visit(VodelVisitor<?> visitor) {
            // A copy lets the visitor change the owner's children while it walks them.
            for (Vodel c : new ArrayList<>(owner.children))
                visitor.visit(c);
        }
    }
}
