package eye.vodel.term;

import eye.prop.OpType;

import java.util.Stack;

/** True for stocks that have any of the coded values (sectors, industries ...) of its children. */
public class ClassifyOp extends TemplateOp {

    public ClassifyOp(String name) {
        super(name, OpType.boolOp);
        rank = -1;
    }

    @Override
    public boolean isVarArg() {
        // Takes any number of coded values.
        return true;
    }

    @Override
    public boolean matchesAnyChild(OpType t) {
        // A child of any type is accepted.
        return true;
    }

    @Override
    public void toPrettyString(TermVodel t, String offset, StringBuilder sb, Stack<TermVodel> rpnStack) {
        sb.append(getName());
        // The space only when there are children, so a bare operator prints as its name alone.
        if (t.getChildCount() > 0)
            sb.append(' ');
        // Children are joined with " or ", as the operator holds for any one of them.
        printChildren(t, " or ", offset, sb, rpnStack);
    }
}
