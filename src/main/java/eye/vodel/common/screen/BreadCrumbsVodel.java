package eye.vodel.common.screen;

import eye.page.stock.HasAccountPage;
import eye.page.stock.NavService;
import eye.service.ServiceEnv;
import eye.vodel.Vodel;
import eye.vodel.page.Env;
import eye.vodel.page.PageVodel;

/**
 * The trail of pages that led to the current page, oldest (usually home) first. The current page
 * itself is not in the trail.
 */
public class BreadCrumbsVodel extends Vodel {

    /** Goes back to the last page of the trail, or home when the trail is empty. */
    public void goBack() {
        // An empty trail has nothing to go back to.
        if (getChildCount() == 0)
            NavService.get().goHome();
        else
            setValue((PageLinkVodel) getLastChild(), true);
    }

    /** Runs page with this trail plus the current page. */
    public void goForwardTo(HasAccountPage page) {
        // A copy, so the page being left keeps its own trail untouched.
        BreadCrumbsVodel trail = copy(getChildCount());
        trail.add(new PageLinkVodel(Env.getPage()));
        page.crumbs = trail;
        page.run();
    }

    /** Goes back to the page of crumb, whose trail becomes the crumbs before it. */
    public void setValue(PageLinkVodel crumb, boolean userInput) {
        PageVodel target = crumb.target;
        // Only the crumbs before crumb, e.g. crumb at index 2 keeps crumbs 0 and 1.
        BreadCrumbsVodel trail = copy(indexOf(crumb));
        // A killed page cannot be restored, so a fresh instance of its class, with the same
        // record, runs instead.
        if (target.killed) {
            PageVodel page = target.newInstance();
            page.crumbs = trail;
            // off the event thread, as the Explorer opens a page: the new page's services check with the server
            ServiceEnv.submit(page::run);
        } else {
            // The old trail is detached before the new one is added, so the target holds one
            // trail.
            if (target.crumbs != null)
                target.crumbs.removeFromParent();
            target.crumbs = target.add(trail);
            Env.restorePage(target);
        }
    }

    /** Runs page with a new trail that keeps only home. */
    public void teleportTo(HasAccountPage page) {
        // Keeps at most the first crumb; with an empty trail the current page becomes the only
        // crumb.
        BreadCrumbsVodel trail = copy(Math.min(1, getChildCount()));
        if (trail.getChildCount() == 0)
            trail.add(new PageLinkVodel(Env.getPage()));
        page.crumbs = trail;
        page.run();
    }

    /** Makes every page of the trail update when it is shown again. */
    public void updateOnReload() {
        for (int i = 0; i < getChildCount(); i++)
            ((PageLinkVodel) getChild(i)).target.updateOnReload = true;
    }

    /**
     * New link vodels to the same target pages; count must not exceed getChildCount().
     */
    private BreadCrumbsVodel copy(int count) {
        BreadCrumbsVodel trail = new BreadCrumbsVodel();
        for (int i = 0; i < count; i++)
            trail.add(new PageLinkVodel(((PageLinkVodel) getChild(i)).target));
        return trail;
    }
}
