/*
 * Stores combo box choices by name: load finds the option whose name matches the saved text, and
 * getValue turns the chosen option back into its name.
 */
package eye.client.yaml;

import eye.util.NamedObject;
import eye.vodel.common.ComboBoxVodel;

/** combo boxes: the record holds the name of the chosen option */
public class ChoiceSummaryDatum extends FieldDatum<ComboBoxVodel> {

   public ChoiceSummaryDatum() {
      super(ComboBoxVodel.class);
   }

   @Override
   public void load(ComboBoxVodel vodel, Object value) {
      // If no option's name matches, the raw saved value is set as it stands; if several match,
      // the last one wins.
      Object choice = value;
      if (value != null && vodel.getSource() != null)
         for (Object option : vodel.getSource())
            if (value.equals(nameOf(option)))
               choice = option;
      vodel.setValue(choice, false);
   }

   @Override
   protected Object getValue(ComboBoxVodel vodel) {
      return vodel.getValue() == null ? null : nameOf(vodel.getValue());
   }

   private static String nameOf(Object option) {
      return option instanceof NamedObject ? ((NamedObject) option).getName() : option.toString();
   }
}
