/*
 * Defines operators written between their arguments, where every child is checked against the
 * single argType. When varArg is set, addArg pads a new empty value term of argType after the
 * sibling; otherwise CompoundOp's addArg decides. onBecome and printing assume at least two
 * children, which it pads up to.
 */
package eye.vodel.term;

import eye.prop.OpType;

import java.util.Stack;

/** An operator written between its arguments, such as "and" or "<"; all arguments have argType. */
public class InfixOp extends CompoundOp {

    public OpType argType;
    private final boolean varArg;

    public InfixOp(String name, OpType returnType, OpType argType, boolean varArg, int rank) {
        super(name, returnType);
        this.argType = argType;
        this.varArg = varArg;
        this.rank = rank;
    }

    @Override
    public TermVodel addArg(TermVodel term, TermVodel sibling) {
        return varArg ? pad(term, sibling, argType) : super.addArg(term, sibling);
    }

    @Override
    public boolean isCompatibleSignature(Operator newOp, TermVodel parent) {
        // A switch keeps the children, so the new operator must accept both the old return type
        // and the old argument type; "<" to "and" needs boolOp to accept numOp.
        return newOp instanceof InfixOp && newOp.opType.accepts(opType)
                && ((InfixOp) newOp).argType.accepts(argType);
    }

    @Override
    public boolean isVarArg() {
        return varArg;
    }

    @Override
    public boolean matchesAnyChild(OpType t) {
        return argType.accepts(t);
    }

    @Override
    public void toPrettyString(TermVodel t, String offset, StringBuilder sb, Stack<TermVodel> rpnStack) {
        sb.append('(');
        printChildren(t, " " + getName() + " ", offset, sb, rpnStack);
        sb.append(')');
    }

    @Override
    public void typeCheck(TermVodel term) {
        for (TermVodel child : term.iter())
            child.checkType(argType);
    }

    /** Keeps at least two arguments. */
    @Override
    protected TermVodel onBecome(TermVodel term) {
        // Each pad appends at the end, so a term left with one child after a deletion gets one
        // empty value term of argType.
        while (term.getChildCount() < 2)
            pad(term, null, argType);
        return term;
    }
}
