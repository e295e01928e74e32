/*
 * Lets pages run without a display. A page render is written to the config log on the "render"
 * channel as the page's pretty string, and work meant for the rendering thread runs at once on the
 * caller. Killing a page closes the environment, and updatePage hands off to the data service.
 */
package eye.vodel.service;

import eye.swing.Sizes;
import eye.util.logging.Log;
import eye.vodel.page.Env;

public class MockRenderingService extends RenderingService {

    public static boolean USE_SYSTEM_OUT = true;

    public static void reportMessage(CharSequence message) {
        Log.config(message + "", "render");
    }

    @Override
    public void doKillPage() {
        Env.get().close();
    }

    @Override
    public void doMothballPage() {
    }

    @Override
    public void doRestorePage() {
    }

    @Override
    public boolean isCritical() {
        return false;
    }

    @Override
    public void renderPage() {
        USE_SYSTEM_OUT = true;
        Log.config("Mock Page Render:" + Env.getPage().toPrettyString(), "render");
    }

    @Override
    public void report(CharSequence message) {
        reportMessage(message);
    }

    @Override
    public void runOnRenderingThread(Runnable r, boolean doLater) {
        // Runs r synchronously, whatever doLater says, so its effects are visible before this
        // returns.
        r.run();
    }

    @Override
    public void updatePage(boolean force) {
        DataService.get().update();
    }

    @Override
    protected void init() {
        Sizes.setUserScale(1);
    }

};
