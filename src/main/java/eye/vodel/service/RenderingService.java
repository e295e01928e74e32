package eye.vodel.service;

import eye.service.EyeService;
import eye.util.Interupt;
import eye.util.UserException;
import eye.vodel.page.Env;

/**
 * Shows the current page and its messages, and runs work on the rendering thread.
 */
public abstract class RenderingService extends EyeService {

    public static RenderingService get() {
        return Env.getRenderingService();
    }

    /** runs the action once the current page may be left; here that is at once */
    public void canLeavePage(Runnable action) {
        // The base runs action at once, on the calling thread.
        action.run();
    }

    public abstract void doKillPage();

    public abstract void doMothballPage();

    public abstract void doRestorePage();

    /** shows a message when things go badly wrong, e.g. just before exiting */
    public void emergencyReport(Object message) {
        // String.valueOf turns a null message into "null" instead of failing.
        report(String.valueOf(message));
    }

    public abstract void renderPage();

    public abstract void report(CharSequence message);

    /**
     * Shows a user error's message; other errors go to ServiceEnv.report. The env reports user
     * errors through here, so passing them on would loop.
     */
    @Override
    public Interupt report(Throwable t) {
        if (!(t instanceof UserException))
            return super.report(t);
        report(t.getMessage());
        // The Interupt carries t back to the caller.
        return new Interupt(t);
    }

    public void runOnRenderingThread(Runnable r) {
        // doLater false: the work is not forced onto the queue when already on the rendering
        // thread.
        runOnRenderingThread(r, false);
    }

    /**
     * @param doLater
     *           queue the work even when called on the rendering thread
     */
    public abstract void runOnRenderingThread(Runnable r, boolean doLater);

    public abstract void updatePage(boolean force);
}
