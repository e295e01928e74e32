package eye.service.stock;

import eye.service.EyeService;
import eye.service.ServiceUtil;
import eye.transfer.EyeRecord;
import eye.transfer.EyeTable;

import java.util.List;

/** Turns orders into the record sent to the server. */
public class OrderService extends EyeService {

  public OrderService() {
    globalService = true;
  }

  public static OrderService get() {
    return ServiceUtil.reqService(OrderService.class);
  }

  /** the orders as an "orders" table with the columns of the order table */
  public EyeRecord toRecord(List<StockOrder> orders) {
    EyeTable table = new EyeTable();
    // The column order must match the addRow values below.
    table.addColumns("order-id:Long,ticker-id:String,shares:Float,price:Float,date:Date,order-type:String,"
        + "available-change:Float");
    for (StockOrder o : orders) {
      // The order type goes as its enum name, or null when untyped.
      table.addRow(o.getId(), o.getTickerId(), o.getShares(), o.getPrice(), o.getDate(),
          o.getOrderType() == null ? null : o.getOrderType().name(), o.getBuyingPowerChange());
    }
    EyeRecord record = new EyeRecord();
    // Sent under the key "orders".
    record.set("orders", table);
    return record;
  }

  @Override
  protected void init() {
  }
}
