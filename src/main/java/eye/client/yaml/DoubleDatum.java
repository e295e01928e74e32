package eye.client.yaml;

import eye.util.NumberUtil;
import eye.vodel.common.NumberVodel;

/**
 * Number fields stored as doubles.
 */
public class DoubleDatum extends FieldDatum<NumberVodel> {

   public DoubleDatum() {
      super(NumberVodel.class);
   }

   @Override
   protected Object convert(Object value) {
      // Never sees null: FieldDatum.load sets null without converting.
      return NumberUtil.toDouble(value);
   }
}
