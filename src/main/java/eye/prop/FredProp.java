package eye.prop;

/** A series of the St. Louis Fed's FRED data. */
public final class FredProp extends Prop {

    /** How a FRED permalink maps to a prop the server knows is not known. */
    public static Prop getFromPermalink(String url) {
        throw new UnsupportedOperationException("FredProp.getFromPermalink");
    }

    private FredProp() {
    }
}
