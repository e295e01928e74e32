package eye.page.museum.vis;

import eye.page.stock.HoldingPage;
import eye.vodel.page.ClientLogging;

/** base of the demo pages that try out a visual on its own */
public abstract class VisualsPage extends HoldingPage {

  public VisualsPage() {
    setType("visuals");
  }

  /** a demo page is started on its own, so it sets the client's logging up first */
  @Override
  public void run() {
    // Logging is set up before super.run, so output from the page's startup already uses it.
    ClientLogging.setupForClient();
    super.run();
  }
}
