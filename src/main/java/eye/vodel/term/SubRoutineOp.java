package eye.vodel.term;

import eye.prop.OpType;

/** An operator called like a function; its symbol is shown as its label. */
public abstract class SubRoutineOp extends CompoundOp {

    public SubRoutineOp(String name, OpType returnType, String symbol) {
        super(name, returnType);
        // The symbol becomes the label, which TermSuggestor also matches typed text against.
        setLabel(symbol);
    }
}
