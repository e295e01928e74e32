package eye.vodel.term;

import eye.util.NamedObject;

/** A code a stock can be classified by, such as a sector, an industry or a country. */
public class ClassifyCode extends NamedObject implements ValueFormatter.CodedValue {

    private String label;
    private String description;
    /** The code that replaces this one; replaced codes are hidden. */
    private String replaceWith;

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getLabel() {
        // Falls back to the code's name when no label was set.
        return label != null ? label : getName();
    }

    @Override
    public Object getServerValue() {
        // The server knows a code by its name.
        return getName();
    }

    public boolean isHidden() {
        // Any non-null replaceWith hides the code.
        return replaceWith != null;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setReplaceWith(String replaceWith) {
        this.replaceWith = replaceWith;
    }

    @Override
    public void toPrettyString(String newline, StringBuilder s) {
        // e.g. name "A", label "Alpha", replaced by "B" appends newline + "A: Alpha -> B".
        s.append(newline).append(getName()).append(": ").append(getLabel());
        if (replaceWith != null)
            s.append(" -> ").append(replaceWith);
    }
}
