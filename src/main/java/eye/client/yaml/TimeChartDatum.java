/*
 * Hands the saved EyeTable to the chart's source model, whose setTableData resets the shown range
 * and applies any filter, and saves the table that model returns.
 */
package eye.client.yaml;

import eye.transfer.EyeTable;
import eye.vodel.common.graph.TimeChartVodel;

/** time charts: the record holds the time series table */
public class TimeChartDatum extends WidgetDatum<TimeChartVodel> {

   public TimeChartDatum() {
      super(TimeChartVodel.class);
   }

   @Override
   public void load(TimeChartVodel vodel, Object value) {
      vodel.getSource().setTableData((EyeTable) value);
   }

   @Override
   protected Object getValue(TimeChartVodel vodel) {
      return vodel.getSource().getTable();
   }
}
