package eye.vodel.event;

import eye.vodel.Vodel;

/** Fired by a field vodel whose value changed. */
public class ValueChangeEvent {

    public interface ValueChangeHandler {
        void onVodelChange(ValueChangeEvent event);
    }

    public final Vodel source;
    /** True when the change came from the user rather than from code. */
    public final boolean userInput;

    /**
     * userInput lets handlers tell the user's edits from values set in code, e.g. while loading.
     */
    public ValueChangeEvent(Vodel source, boolean userInput) {
        this.source = source;
        this.userInput = userInput;
    }
}
