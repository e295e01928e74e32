/*
 * Base for operators taking a variable-length run of arguments of one argType. Each new argument
 * slot is a value term of argType, and adding one recomputes the term's verticalLayout flag.
 * toPrettyString reads that flag to choose between an indented vertical form and the subclass's
 * horizontal form. When a term switches to such an op, onBecome converts or removes children that
 * do not fit argType, then pads the term up to minArgs.
 */
package eye.vodel.term;

import eye.prop.OpType;
import eye.service.ServiceEnv;
import eye.swing.ColorService;
import eye.vodel.page.Env;

import java.util.ArrayList;
import java.util.Stack;

public abstract class AbstractSeqOp extends SubRoutineOp {

    public String verticalLabel;

    public OpType argType = null;
    /**
     * Child count that onBecome pads a term up to; a replacing sequence op must have the same
     * value to be compatible.
     */
    public int minArgs = 2;

    public AbstractSeqOp(String name, OpType returnType, OpType argType, String symbol,
            String verticalLabel) {
        super(name, returnType, symbol);
        this.argType = argType;
        setAlias(symbol);
        this.verticalLabel = verticalLabel;
    }

    @Override
    public TermVodel addArg(TermVodel term, TermVodel sibling) {
        TermVodel in = createChild();
        term.addAfter(sibling, in);
        checkForVerticalLayout(term);
        return in;
    }

    /**
     * called from addArg
     * 
     * @param term
     */
    @Override
    public void checkForVerticalLayout(TermVodel term) {
        // Local terms are always horizontal. With fewer than three children a term is vertical
        // only if its name ends in _list or _score. With exactly three it is vertical when dumping
        // the children yields more than six entries, and with four or more it is always vertical.
        if (!term.isLocal()) {
            if (term.getChildCount() < 3) {
                term.verticalLayout = term.getName() != null
                        && (term.getName().endsWith("_list") || term.getName().endsWith("_score"));
            } else if (term.getChildCount() == 3) {
                ArrayList list = new ArrayList();
                term.getChildren().dump(list);
                if (list.size() > 6) {
                    term.verticalLayout = true;
                } else {
                    term.verticalLayout = false;
                }
            } else {
                term.verticalLayout = true;
            }
        } else {
            term.verticalLayout = false;
        }
    }

    public TermVodel createChild() {
        ValueTermVodel in = new ValueTermVodel();
        in.becomeOp(Ops.getValueFor(argType));
        return in;
    }

    @Override
    public boolean isCompatibleSignature(Operator newOp, TermVodel parent) {
        // The replacing op's type must accept this op's type; when the term has no children, any
        // such op fits.
        if (!newOp.opType.accepts(opType)) {
            return false;
        } else if (parent.getChildCount() == 0) {
            return true;
        }
        // special case to allow templates to replace us
        else if (argType == OpType.numOp && newOp instanceof TemplateOp && parent.getChildCount() == 2) {
            TemplateOp op = (TemplateOp) newOp;
            // A two-child numeric sequence may become a template only if the template has exactly
            // two args, all numeric; templates with another arg count fall through to the checks
            // below.
            if (op.childArgs.size() == 2) {
                // can only replace with op if has 2 numeric args
                for (TemplateOp.Arg arg : op.childArgs) {
                    if (arg.argType != OpType.numOp) {
                        return false;
                    }
                }
                return true;
            }
        }
        if (!(newOp instanceof AbstractSeqOp)) {
            return false;
        }

        // Otherwise the new op must be a sequence op with the same minArgs whose argType accepts
        // the first child's current type.
        AbstractSeqOp to = (AbstractSeqOp) newOp;
        if (!(to.minArgs == this.minArgs)) {
            return false;
        }
        OpType type = parent.getChild(0).getCurrentType();
        return to.argType.accepts(type);
    }

    @Override
    public boolean isVarArg() {
        return true;
    }

    /** vararg ops will use this to make decisions */
    @Override
    public boolean matchesAnyChild(OpType type) {
        return argType.accepts(type);
    }

    @Override
    public final void toPrettyString(TermVodel t, String offset, StringBuilder sb, Stack<TermVodel> rpnStack) {
        // Vertical when the flag is set, or when the builder ends with offset (so the term starts
        // a fresh indented line) and it has more than two children. Each child then goes on its
        // own line, indented three spaces deeper.
        if (t.verticalLayout
                || (sb.lastIndexOf(offset) == sb.length() - offset.length() && t.getChildCount() > 2)) {
            if (TermVodel.USE_HTML_PRETTY_PRINT) {
                ColorService.wrap(sb, verticalLabel, ColorService.op);
            } else {
                sb.append(verticalLabel);
            }
            String indent = offset + "   ";
            for (TermVodel child : t.iter()) {
                sb.append(indent);
                child.toPrettyString(indent, sb, rpnStack);
            }
        } else {
            toPrettyHString(t, offset, sb, rpnStack);
        }
    }

    protected abstract void toPrettyHString(TermVodel t, String offset, StringBuilder sb,
            Stack<TermVodel> rpnStack);

    @Override
    public void typeCheck(TermVodel tv) {
        for (TermVodel child : tv.iter()) {
            child.checkType(argType);
        }
    }

    @Override
    protected TermVodel onBecome(TermVodel parent) {
        int cc = parent.getChildCount();
        // first pass, convert or drop children that don't fit argType
        for (int i = cc - 1; i >= 0; i--) {
            TermVodel child = parent.getChild(i);
            if (!(child.op instanceof ValueOp)) {
                if (!child.op.opType.accepts(this.argType)) {
                    // A non-value child whose type cannot take argType is kept if become converts
                    // it. Otherwise it is dropped and either reported to admins, when it has no
                    // strategy, or saved to its strategy's clipboard.
                    if (child.become(argType) == null) {
                        child.removeFromParent();
                        if (child.strategy == null) {
                            ServiceEnv.adminReport("while loading " + child + " in "
                                    + Env.getPage().toHandle() + " does not accept " + argType);
                        } else {
                            child.strategy.clipboard.addClip(child);
                        }
                    }
                }
            } else {
                // A value child is retyped to argType's value op if it accepts argType; if not, it
                // is moved to the current strategy's clipboard.
                if (child.accepts(argType)) {
                    child.becomeOp(Ops.getValueFor(argType));
                } else {
                    child.removeFromParent();
                    StrategyVodel.get().clipboard.addClip(child);
                }
            }
        }
        // pass 2, pad up to minArgs
        while (parent.getChildCount() < minArgs) {
            parent.add(createChild());
        }
        return parent;
    }
}
