package eye.service.stock.report;

import eye.service.stock.TickerService;
import eye.transfer.EyeTable;
import eye.transfer.EyeTableModel;
import eye.util.NumberUtil;

import org.apache.commons.math3.stat.descriptive.AbstractUnivariateStatistic;

/**
 * A report on a table of tickers (first column the ticker id) with a "score" column, written as
 * rows of the result table.
 */
public abstract class TickerTableStory {
  public EyeTable table;
  public EyeTable result;
  public TickerService.Ticker[] tickers;
  public double[] scores;

  /** reads the tickers and scores of the model's table; a null result starts a new one */
  public void setData(EyeTableModel model, EyeTable result) {
    table = model.getTable();
    this.result = result == null ? new EyeTable() : result;
    int rows = table.getRowCount();
    // Both arrays are sized to the table's rows, so tickers[r] and scores[r] always describe row
    // r.
    tickers = new TickerService.Ticker[rows];
    scores = new double[rows];
    int scoreCol = table.findColumn("score");
    for (int r = 0; r < rows; r++) {
      // Column 0 must hold the ticker id as a String; any other type fails the cast.
      tickers[r] = TickerService.get().getTickerById((String) table.getValueAt(r, 0));
      scores[r] = NumberUtil.toDouble(table.getValueAt(r, scoreCol));
    }
  }

  /** a row of the label and the statistic of the scores, as a percent */
  public void emitSummaryRow(String label, AbstractUnivariateStatistic statistic) {
    // setData must run first, as this reads scores and result.
    result.addRow(label, NumberUtil.formatAsPercent(statistic.evaluate(scores)));
  }

  protected abstract void emitReport();

  protected abstract void emitSummary();
}
