package eye.swing.stock;

import eye.page.museum.vis.VisualsPage;
import eye.vodel.Vodel;

/** view of a demo page: the Explorer, and each vodel of the page not shown yet in a centre tab */
public class VisualsView extends HasAccountView<VisualsPage> {

  @Override
  protected void doRenderWithData() {
    super.doRenderWithData();
    for (int i = 0; i < vodel.getChildCount(); i++) {
      Vodel child = vodel.getChild(i);
      // Vodels that already have a widget are skipped, so none is rendered twice, for example one
      // the Explorer already shows.
      if (!child.isRendered())
        docker.center(child.getName(), "visuals.png", renderChild(child));
    }
  }
}
