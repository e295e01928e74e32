package eye.page.stock;

/** summary of a stock screener */
public class PickFilterSummaryVodel extends FilterSummaryVodel {

    public PickFilterSummaryVodel() {
        // The html prompt shown in the summary of a new screener.
        super("<HTML>Add a description of your stock screener <b>here</b>.</HTML>");
    }
}
