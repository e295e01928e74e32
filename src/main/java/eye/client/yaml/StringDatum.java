package eye.client.yaml;

import eye.vodel.common.TextBoxVodel;

/** text boxes: any record value as its text */
public class StringDatum extends FieldDatum<TextBoxVodel> {

   public StringDatum() {
      super(TextBoxVodel.class);
   }

   @Override
   protected Object convert(Object value) {
      // Any value is stored as its text, e.g. the number 5 becomes "5".
      return value.toString();
   }
}
