package eye.vodel.term;

import java.util.IdentityHashMap;

/**
 * The root of a tab of a strategy. A variable root (op VAR_ROOT) holds one variable and is
 * labelled by it unless given a label.
 */
public class RootTermVodel extends TermVodel {

    private boolean labelled;

    public RootTermVodel() {
        this(Ops.VAR_ROOT);
    }

    public RootTermVodel(Operator op) {
        super(op);
    }

    @Override
    public String getLabel() {
        // An unlabelled root shows its first child's handle, usually the variable's name.
        if (!labelled && getChildCount() > 0)
            return getChild(0).getHandle();
        return super.getLabel();
    }

    /** whether the root was given its own label */
    public boolean isLabelled() {
        return labelled;
    }

    public boolean isVarRoot() {
        return op == Ops.VAR_ROOT;
    }

    @Override
    public void setLabel(String label) {
        super.setLabel(label);
        // Setting null clears the flag, so the label follows the variable again.
        labelled = label != null;
    }

    @Override
    protected TermVodel copy(IdentityHashMap<TermVodel, TermVodel> copies) {
        TermVodel t = super.copy(copies);
        // Only a label given explicitly is carried over. Otherwise the copy follows its own first
        // child.
        if (labelled)
            t.setLabel(getLabel());
        return t;
    }

    @Override
    protected TermVodel newCopy() {
        // Starts as VAR_ROOT. TermVodel.copy then sets the original's operator.
        return new RootTermVodel();
    }
}
