package eye.vodel.common.screen;

import eye.vodel.Vodel;
import eye.vodel.page.PageVodel;

/** A link back to a page visited before. */
public class PageLinkVodel extends Vodel {

    public PageVodel target;

    /**
     * target must not be null; label and tool tip are taken from it once, here.
     */
    public PageLinkVodel(PageVodel target) {
        this.target = target;
        setLabel(target.getSimpleLabel());
        setToolTip(target.getTitle());
    }
}
