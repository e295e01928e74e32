package eye.client.yaml;

import eye.page.stock.EyeRef;
import eye.page.stock.RefVodel;
import eye.transfer.EyeRecord;
import eye.transfer.EyeType;

/** refs to other records; the record holds an EyeRef, or a record with the header keys */
public class RefDatum extends FieldDatum<RefVodel> {

   public RefDatum() {
      super(RefVodel.class);
   }

   /** the value as a ref of the given type */
   public static EyeRef toRef(Object value, EyeType type) {
      // A ref is kept as it is; anything else must be an EyeRecord, or the cast throws.
      if (value instanceof EyeRef)
         return (EyeRef) value;
      EyeRecord rec = (EyeRecord) value;
      EyeRef ref = new EyeRef(rec, type);
      // The record's description is carried over to the ref.
      ref.recordDescription = rec.getDescription();
      return ref;
   }

   @Override
   public void load(RefVodel vodel, Object value) {
      // The ref type comes from the vodel, not from the record.
      vodel.setValue(value == null ? null : toRef(value, vodel.refType), false);
   }
}
