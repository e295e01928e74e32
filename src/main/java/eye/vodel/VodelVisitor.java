package eye.vodel;

/**
 * Walks a vodel tree depth first. Only vodels of the given type are handed to beginVisit and
 * endVisit; a false beginVisit skips that vodel's children.
 */
public abstract class VodelVisitor<T extends Vodel> {

    private final Class<T> type;

    public VodelVisitor() {
        // A null type matches every vodel.
        this(null);
    }

    public VodelVisitor(Class<T> type) {
        this.type = type;
    }

    public abstract boolean beginVisit(T vodel);

    public void endVisit(T vodel) {
    }

    @SuppressWarnings("unchecked")
    public void visit(Vodel v) {
        boolean matches = type == null || type.isInstance(v);
        // A vodel of another type is passed over but its children are still visited; a false
        // beginVisit skips the children, yet endVisit still runs.
        if (!matches || beginVisit((T) v))
            v.getChildren().visit(this);
        if (matches)
            endVisit((T) v);
    }
}
