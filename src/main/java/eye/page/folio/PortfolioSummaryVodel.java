/*
 * A filter summary that starts with an HTML prompt asking for a portfolio description.
 */
package eye.page.folio;

import eye.page.stock.FilterSummaryVodel;

/** summary of a portfolio */
public class PortfolioSummaryVodel extends FilterSummaryVodel {

  public PortfolioSummaryVodel() {
    super("<HTML>Add a description of your portfolio <b>here</b>.</HTML>");
  }
}
