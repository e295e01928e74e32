/*
 * Keeps the option list beside the value; replacing the options leaves the current value
 * untouched.
 */
package eye.vodel.common;

import eye.vodel.FieldVodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A value chosen from a list of options. */
public class ComboBoxVodel<T> extends FieldVodel<T> {

    private List<T> source = new ArrayList<>();

    public List<T> getSource() {
        return source;
    }

    public void setSource(List<? extends T> options) {
        // Copies the options, so later changes to the caller's list don't show here.
        source = new ArrayList<>(options);
    }

    public void setSource(T[] options) {
        setSource(Arrays.asList(options));
    }
}
