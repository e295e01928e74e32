package eye.vodel.term;

import java.util.List;

/** Turns text typed into a value term into coded values, and suggests such text. */
public interface ValueFormatter<T> {

    /** A value shown by its label but sent to the server as another value. */
    interface CodedValue {
        /**
         * Text that explains the value alongside its label.
         */
        String getDescription();

        String getLabel();

        /**
         * What is sent to the server in place of the label.
         */
        Object getServerValue();
    }

    /** Adds suggestions for text to s; returns whether this formatter made them. */
    boolean addSuggestions(List s, String text);

    T get(Object serverValue);

    boolean handles(Object text);

    List<T> parse(String text);
}
