package eye.client.yaml;

import eye.vodel.FieldVodel;

/** a field's value as it is */
public class FieldDatum<V extends FieldVodel> extends WidgetDatum<V> {

   public FieldDatum() {
      this(FieldVodel.class);
   }

   protected FieldDatum(Class<? extends FieldVodel> handles) {
      super(handles);
   }

   @Override
   public void load(V vodel, Object value) {
      // Null skips convert, so no subclass's convert has to handle null; false keeps the field
      // clean.
      vodel.setValue(value == null ? null : convert(value), false);
   }

   /** the record value as the field's type */
   protected Object convert(Object value) {
      // By default the value is kept unchanged.
      return value;
   }

   @Override
   protected Object getValue(V vodel) {
      return vodel.getValue();
   }
}
