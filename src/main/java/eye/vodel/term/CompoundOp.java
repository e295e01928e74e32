package eye.vodel.term;

import eye.prop.OpType;

/** An operator that works on child terms. */
public class CompoundOp extends Operator {

    public CompoundOp(String name, OpType returnType) {
        super(name, returnType);
        // Every compound operator is marked userOp.
        userOp = true;
    }
}
