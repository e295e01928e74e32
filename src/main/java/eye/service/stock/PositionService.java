package eye.service.stock;

import eye.service.EyeService;
import eye.service.ServiceUtil;
import eye.util.NumberUtil;

import java.util.HashMap;
import java.util.Map;

/** The user's positions by ticker id. */
public class PositionService extends EyeService {
  protected final Map<String, EyePosition> positions = new HashMap<>();

  public static PositionService get() {
    return ServiceUtil.requireService(PositionService.class);
  }

  /** the position in the ticker, or null */
  public EyePosition getPosition(String tickerId) {
    return positions.get(tickerId);
  }

  public boolean hasPositions() {
    return !positions.isEmpty();
  }

  /** fills the position columns (weight, position-type, Estimated Value) of the table */
  public void process(TickerTable table) {
    // the value of each row's position at its cost; the weight is its share of all the rows' values
    int weight = table.findColumn("weight"), type = table.findColumn("position-type"),
        estimate = table.findColumn("Estimated Value");
    // Only rows in the table count toward the total, not every position held.
    double total = 0;
    for (int i = 0; i < table.getRowCount(); i++) {
      // Column 0 holds the ticker id.
      EyePosition p = getPosition((String) table.getValueAt(i, 0));
      if (p != null)
        total += Math.abs(p.shares * p.avgCost);
    }
    for (int i = 0; i < table.getRowCount(); i++) {
      EyePosition p = getPosition((String) table.getValueAt(i, 0));
      Object[] row = table.getRow(i);
      // e.g. positions of 300 and -100 at cost give weights 0.75 and 0.25; no position, or a zero
      // total, gives 0.
      row[weight] = p == null || total == 0 ? 0.0 : Math.abs(p.shares * p.avgCost) / total;
      row[type] = p == null ? null : p.isLong() ? "Long" : "Short";
      // Signed, so a short shows a negative value.
      row[estimate] = p == null ? null : NumberUtil.formatCash(p.shares * p.avgCost);
    }
  }

  @Override
  protected void init() {
  }
}
