/*
 * Passes an EyeTable between the record and a table vodel unchanged in both directions; a saved
 * value of any other type fails the cast.
 */
package eye.client.yaml;

import eye.transfer.EyeTable;
import eye.vodel.common.EyeTableVodel;

/** tables */
public class EyeTableDatum extends WidgetDatum<EyeTableVodel> {

   public EyeTableDatum() {
      super(EyeTableVodel.class);
   }

   @Override
   public void load(EyeTableVodel vodel, Object value) {
      vodel.setTable((EyeTable) value);
   }

   @Override
   protected Object getValue(EyeTableVodel vodel) {
      return vodel.getTable();
   }
}
