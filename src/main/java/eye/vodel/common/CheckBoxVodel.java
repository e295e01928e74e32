/*
 * Boolean field; the constructors set the value as non-user input, so nothing is marked dirty.
 */
package eye.vodel.common;

import eye.vodel.FieldVodel;

public class CheckBoxVodel extends FieldVodel<Boolean> {

    public CheckBoxVodel(String name, String label) {
        this(name, label, false);
    }

    public CheckBoxVodel(String name, String label, boolean value) {
        setName(name);
        setLabel(label);
        setValue(value, false);
    }

    public boolean isTrue() {
        // A null value counts as false.
        return Boolean.TRUE.equals(getValue());
    }
}
