package eye.vodel.page;

import eye.transfer.EyeType;
import eye.util.ExceptionUtil;
import eye.util.StringUtil;
import eye.vodel.Vodel;
import eye.vodel.common.screen.BreadCrumbsVodel;
import eye.vodel.service.DataService;
import eye.vodel.service.RenderingService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The root vodel of a page. run() makes the page current (creating its Env and services through
 * conf), builds its vodels once and has the rendering service render it.
 */
public class PageVodel extends Vodel {

    /** A slave page is only mothballed when another page replaces it. */
    public enum Mode {
        normal, slave
    }

    public Env env;
    /**
     * A page is normal unless set to slave before it runs.
     */
    public Mode mode = Mode.normal;
    public boolean browsing;
    /** Set while the page goes away for good rather than being mothballed. */
    public boolean dying;
    public boolean errorOnLoad;
    /** Update the page when it is shown again. */
    public boolean updateOnReload;
    public BreadCrumbsVodel crumbs;

    /**
     * Null means the page shows a new record.
     */
    private Long recordId;
    private boolean dirty;
    private boolean outOfDate;
    /**
     * Whether createVodel ran; run builds the vodels only once unless the page was killed.
     */
    private boolean created;
    /**
     * Set after renderPage; kill clears it.
     */
    private boolean rendered;
    private List<String> initialDocks = new ArrayList<>();
    private final Map<String, String> meta = new HashMap<>();

    /**
     * Runs r at once when there are no unsaved changes; otherwise the rendering service asks the
     * user first.
     * @return whether r ran at once
     */
    public boolean canLeavePage(Runnable r) {
        // With no unsaved changes there is nothing to ask, so r runs on the calling thread.
        if (!isDirty()) {
            r.run();
            return true;
        }
        // The rendering service decides whether and when r runs; the base service runs it at once.
        RenderingService.get().canLeavePage(r);
        return false;
    }

    /** Called before a page that still has its Env is shown again; updates it if asked to. */
    public void doRestore() {
        if (updateOnReload) {
            // Cleared before the update, so one request gives one update.
            updateOnReload = false;
            DataService.get().update();
        }
    }

    public String getHtmlOverview() {
        return "<h1>" + getLabel() + "</h1>";
    }

    public List<String> getInitialDocks() {
        return initialDocks;
    }

    public String getMeta(String key) {
        return meta.get(key);
    }

    public Long getRecordId() {
        return recordId;
    }

    /** The type of record the page edits; null for pages without a record. */
    public EyeType getRecordType() {
        return null;
    }

    /** The label without any prefix ending in a colon, e.g. the date range of a report. */
    public String getSimpleLabel() {
        String label = getLabel();
        // e.g. "Weekly: Report" gives "Report".
        return label == null ? null : StringUtil.getSuffix(label, ":").trim();
    }

    public String getTitle() {
        EyeType type = getRecordType();
        // e.g. a type labelled "Course" and the label "Algebra" give "Course: Algebra".
        return type == null ? getLabel() : type.label() + ": " + getLabel();
    }

    public boolean isDirty() {
        return dirty;
    }

    @Override
    public boolean isLive() {
        // Live only while the page has an Env and is not killed.
        return env != null && !killed;
    }

    public boolean isNewRecord() {
        return recordId == null;
    }

    public boolean isOutOfDate() {
        return outOfDate;
    }

    @Override
    public boolean isRendered() {
        return rendered && !killed;
    }

    public boolean isSlave() {
        return mode == Mode.slave;
    }

    @Override
    public void kill(boolean detach) {
        super.kill(detach);
        // run clears killed, so without this a restarted page would count as rendered before it is
        // rendered again.
        rendered = false;
    }

    /** Replaces this page with a new one of its kind showing the record with id, or a new record. */
    public void load(Long id) {
        // The new page takes this page's mode, trail and browsing state; this page is left as it
        // is.
        PageVodel page = newInstance();
        page.setRecordId(id);
        page.run();
    }

    /** A new page of the same class, with the same record, mode, trail and browsing state. */
    public PageVodel newInstance() {
        PageVodel page;
        try {
            // Every subclass needs a no-arg constructor; otherwise this throws, wrapped.
            page = getClass().getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw ExceptionUtil.wrap(e);
        }
        page.recordId = recordId;
        page.mode = mode;
        // The same trail object is shared, not copied.
        page.crumbs = crumbs;
        page.browsing = browsing;
        return page;
    }

    public void reload() {
        reload(true);
    }

    /**
     * Loads the page's record again in a new page.
     * @param askFirst let the user keep unsaved changes first
     */
    public void reload(boolean askFirst) {
        if (askFirst)
            canLeavePage(() -> load(recordId));
        else
            load(recordId);
    }

    public void run() {
        // A killed page is rebuilt from scratch: flags cleared and every child removed, from the
        // end so the remaining indexes stay valid.
        if (killed) {
            killed = dying = created = false;
            for (int i = getChildCount() - 1; i >= 0; i--)
                getChild(i).removeFromParent();
        }
        // Becomes the current page before its vodels are built and rendered.
        Env.setPage(this);
        if (!created) {
            created = true;
            createVodel();
        }
        attach();
        Env.getRenderingService().renderPage();
        // Set only after renderPage returns; if it throws, the page stays unrendered.
        rendered = true;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    /** Names the docks shown first, separated by spaces. */
    public void setInitialDocks(String docks) {
        // Split on runs of spaces after trimming, e.g. " table  chart " gives [table, chart];
        // blank text gives one empty name. Copied into an ArrayList so the list is resizable.
        initialDocks = new ArrayList<>(Arrays.asList(docks.trim().split(" +")));
    }

    @Override
    public void setLabel(String label) {
        super.setLabel(label);
        // Views are told of the new label after it is set.
        refresh("label");
    }

    public void setMeta(String key, String value) {
        meta.put(key, value);
    }

    public void setOutOfDate(boolean outOfDate) {
        // Only a real change notifies views.
        if (this.outOfDate == outOfDate)
            return;
        this.outOfDate = outOfDate;
        refresh("out_of_date");
    }

    public void setRecordId(Long recordId) {
        this.recordId = recordId;
    }

    /** Returns an error message, or null; pages without data have nothing to check. */
    public String validate() {
        return null;
    }

    /** Hook for the page to set up its services in env before its vodels are made. */
    protected void conf(Env env, Mode mode) {
    }

    /** Builds the page's vodels; the base adds the trail. */
    protected void createVodel() {
        // Keeps a trail set before run, e.g. by newInstance or a navigation, and makes an empty
        // one otherwise.
        if (crumbs == null)
            crumbs = new BreadCrumbsVodel();
        // Added on every build, since a rebuild after kill removed all children.
        add(crumbs);
    }
}
