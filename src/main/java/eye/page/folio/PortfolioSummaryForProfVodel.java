package eye.page.folio;

/** summary of a student's portfolio as browsed by a professor */
public class PortfolioSummaryForProfVodel extends PortfolioSummaryVodel {
}
