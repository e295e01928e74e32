package eye.vodel.term;

import eye.page.stock.EyeRef;
import eye.prop.OpType;
import eye.prop.Prop;
import eye.util.UserException;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * What a term does with its children. The hooks decide how terms with this operator take, type
 * and print their children; the base takes none.
 */
public class Operator extends Prop {

    /** The same operator returning a boolean, and returning a number. */
    public Operator boolCousin;
    /**
     * Cousins are what TermVodel.become switches to for a boolean or numeric type. Null means
     * there is no such switch.
     */
    public Operator numCousin;
    /** A saved page showing the operator in use. */
    public EyeRef example;
    /** Operators of lower rank bind to their neighbours first when text is parsed. */
    public int rank;
    /** Other names, separated by commas. */
    public String syn;
    protected boolean hidden;
    protected boolean userOp;
    private String alias;

    public Operator(String name, OpType returnType) {
        super(name, returnType);
    }

    /** Adds an empty argument to term after sibling (at the end when sibling is null). */
    public TermVodel addArg(TermVodel term, TermVodel sibling) {
        // The base takes no arguments, so every add is refused with a message for the user.
        throw new UserException(getLabel() + " takes no more arguments", true);
    }

    public void checkForVerticalLayout(TermVodel term) {
    }

    /** The alias, then the synonyms; null when there are none. */
    public String[] getAliases() {
        List<String> all = new ArrayList<>();
        if (alias != null)
            all.add(alias);
        if (syn != null)
            for (String s : syn.split(", *"))
                all.add(s);
        // Null, not an empty array, when neither alias nor syn gives a name.
        return all.isEmpty() ? null : all.toArray(new String[0]);
    }

    public OpType getReturnType() {
        return opType;
    }

    /** Whether parent's term may switch to newOp and keep its children. */
    public boolean isCompatibleSignature(Operator newOp, TermVodel parent) {
        // The base keeps children only when there are none.
        return newOp.opType.accepts(opType) && parent.getChildCount() == 0;
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isUserOp() {
        return userOp;
    }

    public boolean isVarArg() {
        return false;
    }

    /** Whether some argument of this operator takes a value of type t. */
    public boolean matchesAnyChild(OpType t) {
        return false;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    /** Prints term as name(child, child ...). */
    public void toPrettyString(TermVodel t, String offset, StringBuilder sb, Stack<TermVodel> rpnStack) {
        sb.append(getName());
        // An operator without children prints bare, with no empty "()".
        if (t.getChildCount() == 0)
            return;
        sb.append('(');
        printChildren(t, ", ", offset, sb, rpnStack);
        sb.append(')');
    }

    /** Checks the types of term's children. */
    public void typeCheck(TermVodel term) {
    }

    /** Brings term's children in line with this operator once term has taken it. */
    protected TermVodel onBecome(TermVodel term) {
        return term;
    }

    /** Adds an empty value term of type t to term after sibling (at the end when sibling is null). */
    protected static TermVodel pad(TermVodel term, TermVodel sibling, OpType t) {
        ValueTermVodel v = new ValueTermVodel();
        // The empty value takes the value operator of t, so the new place already reports type t.
        // For example, numOp gives num-value.
        v.becomeOp(Ops.getValueFor(t));
        term.addAfter(sibling, v);
        return v;
    }

    /** Prints term's children with sep between them. */
    protected static void printChildren(TermVodel term, String sep, String offset, StringBuilder sb,
            Stack<TermVodel> rpnStack) {
        // The separator goes only between children. For example, three children with ", " give "a,
        // b, c".
        String s = "";
        for (TermVodel child : term.iter()) {
            sb.append(s);
            child.toPrettyString(offset, sb, rpnStack);
            s = sep;
        }
    }
}
