package eye.prop;

import eye.util.NamedObject;

/** A property of an entity, such as a stock's price or sector, that terms can use. */
public class Prop extends NamedObject {

    public OpType opType;
    /** Name of the prop that replaces a retired one, or "#" and the reason it was retired. */
    public String replacedWith;
    public boolean retired;
    /** Values run from 0 to 100, like ranks. */
    public boolean outOf100;

    private String label;
    private String description;

    /**
     * Leaves name and opType unset.
     */
    public Prop() {
    }

    public Prop(String name, OpType opType) {
        super(name);
        // opType may be null; OpType.accepts lets an unknown type fit anywhere.
        this.opType = opType;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String getLabel() {
        // Falls back to the name, so a prop without a label shows its name.
        return label != null ? label : getName();
    }

    public boolean isImport() {
        return false;
    }

    public boolean isOutOf100() {
        return outOf100;
    }

    public boolean isRetired() {
        return retired;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
