package eye.swing.pick;

import eye.page.stock.BackChartView;

/** the portfolio page's chart (type PortfolioChart): the portfolio's value against the benchmark */
public class PortfolioChartView extends BackChartView {
}
