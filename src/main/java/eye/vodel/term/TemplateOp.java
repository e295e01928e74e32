/*
 * Builds a phrase operator from a mixed list of words and argument types, each OpType turned into
 * an Arg held both in childArgs and, in place, in the template. Child i of a term is paired with
 * childArgs.get(i) for signature checks, type checks and padding. Children must therefore follow
 * the order of the template's argument places. Printing walks the template, writing words and
 * children in turn.
 */
package eye.vodel.term;

import eye.prop.OpType;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * An operator written as a phrase: template holds its words (Strings) and argument places
 * (Args) in order, leadingArgs of the arguments come before its first word.
 */
public class TemplateOp extends CompoundOp {

    /** An argument place of a template. */
    public static class Arg {
        public OpType argType;

        public Arg(OpType argType) {
            this.argType = argType;
        }
    }

    public List<Arg> childArgs = new ArrayList<>();
    public int leadingArgs;
    public int trailingArgs;
    public List<Object> template = new ArrayList<>();

    /** @param template words (Strings) and argument types (OpTypes) in the order they are written */
    public TemplateOp(String name, OpType returnType, Object... template) {
        super(name, returnType);
        for (Object o : template) {
            if (o instanceof OpType) {
                Arg arg = new Arg((OpType) o);
                childArgs.add(arg);
                this.template.add(arg);
                // The sizes are equal only while no word has been added, so arguments before the
                // first word count as leading; for CHANGE (numOp, "change since", numOp) the first
                // Arg gives sizes 1 and 1, the second gives 3 and 2, leaving one leading and one
                // trailing argument.
                if (this.template.size() == childArgs.size())
                    leadingArgs++;
                else
                    trailingArgs++;
            } else
                this.template.add(o);
        }
    }

    @Override
    public boolean isCompatibleSignature(Operator newOp, TermVodel parent) {
        if (!(newOp instanceof TemplateOp) || !newOp.opType.accepts(opType))
            return false;
        List<Arg> args = ((TemplateOp) newOp).childArgs;
        // Children are kept only when the new template has exactly as many argument places, each
        // accepting the current type of the child in that place.
        if (args.size() != parent.getChildCount())
            return false;
        for (int i = 0; i < args.size(); i++)
            if (!args.get(i).argType.accepts(parent.getChild(i).getCurrentType()))
                return false;
        return true;
    }

    @Override
    public boolean matchesAnyChild(OpType t) {
        for (Arg arg : childArgs)
            if (arg.argType.accepts(t))
                return true;
        return false;
    }

    @Override
    public void toPrettyString(TermVodel t, String offset, StringBuilder sb, Stack<TermVodel> rpnStack) {
        int i = 0;
        String sep = "";
        for (Object part : template) {
            sb.append(sep);
            sep = " ";
            if (part instanceof Arg) {
                // A missing child shows as ?, so CHANGE with one child x prints "x change since
                // ?"; children beyond the argument places are not printed.
                if (i < t.getChildCount())
                    t.getChild(i++).toPrettyString(offset, sb, rpnStack);
                else
                    sb.append('?');
            } else
                sb.append(part);
        }
    }

    @Override
    public void typeCheck(TermVodel term) {
        // Bound by both counts, so getChild and childArgs.get stay in range whichever is longer.
        for (int i = 0; i < term.getChildCount() && i < childArgs.size(); i++)
            term.getChild(i).checkType(childArgs.get(i).argType);
    }

    /** Pads the arguments up to the template's. */
    @Override
    protected TermVodel onBecome(TermVodel term) {
        // Each pad appends, so the child count is the index of the next empty place and picks its
        // type; CHANGE with no children gets two numOp value terms.
        while (term.getChildCount() < childArgs.size())
            pad(term, null, childArgs.get(term.getChildCount()).argType);
        return term;
    }
}
