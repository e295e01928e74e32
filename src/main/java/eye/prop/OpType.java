package eye.prop;

/** The type of value an operator or property yields. */
public enum OpType {
    boolOp, dateOp, numOp, stringOp, wildcardOp;

    /** Whether a value of type t fits here; the wildcard, and an unknown (null) type, fit anywhere. */
    public boolean accepts(OpType t) {
        // For non-null types this is symmetric: a.accepts(b) equals b.accepts(a).
        return t == null || t == this || t == wildcardOp || this == wildcardOp;
    }
}
