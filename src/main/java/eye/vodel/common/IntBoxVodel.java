/*
 * An integer field whose constructor sets its name, label and starting value as code input.
 */
package eye.vodel.common;

import eye.vodel.FieldVodel;

public class IntBoxVodel extends FieldVodel<Integer> {

    public IntBoxVodel(String name, String label, int value) {
        setName(name);
        setLabel(label);
        setValue(value, false);
    }
}
