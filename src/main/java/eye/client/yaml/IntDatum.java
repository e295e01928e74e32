/*
 * Loads integer boxes, converting the saved value with NumberUtil.toInteger; a null value is set
 * without conversion.
 */
package eye.client.yaml;

import eye.util.NumberUtil;
import eye.vodel.common.IntBoxVodel;

public class IntDatum extends FieldDatum<IntBoxVodel> {

   public IntDatum() {
      super(IntBoxVodel.class);
   }

   @Override
   protected Object convert(Object value) {
      return NumberUtil.toInteger(value);
   }
}
