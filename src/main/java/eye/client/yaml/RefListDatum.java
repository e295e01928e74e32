/*
 * Fills the vodel's refs from a saved list of refs or records, turning each into a ref of the
 * vodel's refType, and saves a new list holding those refs.
 */
package eye.client.yaml;

import eye.page.stock.RefListVodel;

import java.util.ArrayList;
import java.util.List;

/** lists of refs */
public class RefListDatum extends WidgetDatum<RefListVodel> {

   public RefListDatum() {
      super(RefListVodel.class);
   }

   @Override
   public void load(RefListVodel vodel, Object value) {
      vodel.refs.clear();
      if (value != null)
         for (Object ref : (List<?>) value)
            vodel.refs.add(RefDatum.toRef(ref, vodel.refType));
   }

   @Override
   protected Object getValue(RefListVodel vodel) {
      return new ArrayList<Object>(vodel.refs);
   }
}
