package eye.page.museum.vis;

import eye.page.stock.HoldingPage;

/** base of the demo pages that try out a visual on its own */
public abstract class VisualsPage extends HoldingPage {

  public VisualsPage() {
    setType("visuals");
  }
}
