/*
 * Holds one typed value plus editing flags and notifies registered handlers of changes. setValue
 * is the one path that changes the value: equal values are dropped, only user input reaches the
 * flags of this vodel and of the page found through getPage, and handlers hear of every real
 * change, user-made or not.
 */
package eye.vodel;

import eye.util.ObjectUtil;
import eye.vodel.event.ValueChangeEvent;
import eye.vodel.page.PageVodel;

import java.util.ArrayList;
import java.util.List;

/**
 * A vodel holding one typed value. A change made by the user marks the vodel and its page dirty
 * and the page out of date, unless the vodel is told to ignore that.
 */
public class FieldVodel<T> extends DataVodel {

    public enum LabelPos {
        West, Section
    }

    public LabelPos labelPos;

    private T value;
    private boolean required;
    private boolean readOnly;
    private boolean ignoreForDirty;
    private boolean ignoreForOutOfDate;
    private String instructions;
    /**
     * Created when the first handler is added; null means there are no handlers.
     */
    private List<ValueChangeEvent.ValueChangeHandler> handlers;

    public void addValueChangeHandler(ValueChangeEvent.ValueChangeHandler handler) {
        if (handlers == null)
            handlers = new ArrayList<>();
        handlers.add(handler);
    }

    public String formatValue() {
        return ObjectUtil.format(value);
    }

    /**
     * Edit text defaults to the display text; subclasses may override either one.
     */
    public String formatValueForEdit() {
        return formatValue();
    }

    public String getInstructions() {
        return instructions;
    }

    public T getValue() {
        return value;
    }

    public boolean isIgnoreForDirty() {
        return ignoreForDirty;
    }

    public boolean isIgnoreForOutOfDate() {
        return ignoreForOutOfDate;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public boolean isRequired() {
        return required;
    }

    public void setIgnoreForDirty(boolean ignoreForDirty) {
        this.ignoreForDirty = ignoreForDirty;
    }

    public void setIgnoreForOutOfDate(boolean ignoreForOutOfDate) {
        this.ignoreForOutOfDate = ignoreForOutOfDate;
    }

    public void setInstructions(String instructions) {
        this.instructions = instructions;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    /**
     * Sets the value; an equal value changes nothing.
     * @param userInput the user made the change
     */
    public void setValue(T value, boolean userInput) {
        // This early return also skips the handlers, so a set that changes nothing fires no event.
        if (ObjectUtil.equals(this.value, value))
            return;
        this.value = value;
        if (userInput) {
            PageVodel page = getPage();
            if (!ignoreForDirty) {
                setDirty(true);
                // With no page above, only this vodel's own flag is set.
                if (page != null)
                    page.setDirty(true);
            }
            // Independent of ignoreForDirty: a vodel may mark the page out of date without making
            // it dirty, or the reverse.
            if (!ignoreForOutOfDate && page != null)
                page.setOutOfDate(true);
        }
        if (handlers != null) {
            ValueChangeEvent event = new ValueChangeEvent(this, userInput);
            // Iterates a copy so a handler may add handlers while being notified without breaking
            // the loop.
            for (ValueChangeEvent.ValueChangeHandler h : new ArrayList<>(handlers))
                h.onVodelChange(event);
        }
    }
}
