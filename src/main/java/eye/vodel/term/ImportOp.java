package eye.vodel.term;

import eye.page.stock.EyeRef;
import eye.prop.OpType;

/** A saved formula (macro) used as an operator. */
public class ImportOp extends SubRoutineOp {

    /** The saved formula. */
    public EyeRef source;

    public ImportOp(String name, OpType returnType, String symbol, String alias, String label) {
        // symbol goes to SubRoutineOp; alias and label are set on this operator after it.
        super(name, returnType, symbol);
        setAlias(alias);
        setLabel(label);
    }
}
