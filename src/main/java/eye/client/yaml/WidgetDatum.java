package eye.client.yaml;

import eye.transfer.EyeRecord;
import eye.util.HasType;
import eye.vodel.DataVodel;

/**
 * Moves the value of one kind of data vodel between the page record and the vodel. Its type is the
 * simple name of the vodel class it handles, so a TypedMap finds it for that class and subclasses.
 */
public abstract class WidgetDatum<V extends DataVodel> implements HasType {

   private final String type;

   protected WidgetDatum(Class<? extends DataVodel> handles) {
      // Vodel classes with the same simple name in different packages share one type.
      type = handles.getSimpleName();
   }

   @Override
   public String getType() {
      return type;
   }

   /** puts the record value into the vodel without marking it dirty */
   public abstract void load(V vodel, Object value);

   public void save(V vodel, EyeRecord record) {
      // Stored under the vodel's name, replacing any value already there.
      record.set(vodel.getName(), getValue(vodel));
   }

   /** the value to save */
   protected abstract Object getValue(V vodel);
}
