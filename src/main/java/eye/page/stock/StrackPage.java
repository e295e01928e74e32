package eye.page.stock;

import eye.vodel.term.PageSummaryVodel;

/** a page about a single stock */
public abstract class StrackPage extends HasAccountPage<PageSummaryVodel> {

    /** the ticker id of the stock */
    public abstract String getTicker();
}
