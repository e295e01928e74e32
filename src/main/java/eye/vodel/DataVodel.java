package eye.vodel;

/**
 * A vodel holding data that is loaded from, and saved to, the page's record under its name.
 */
public class DataVodel extends Vodel {

    private boolean dirty;

    public DataVodel() {
        // Unlike a plain Vodel, a data vodel starts out not local, so naming it is enough for
        // isSaved.
        setLocal(false);
    }

    public boolean isDirty() {
        return dirty;
    }

    /** Saved with the record: named, not local and tied to the record. */
    public boolean isSaved() {
        return getName() != null && !isLocal() && isTiedToRecord();
    }

    public boolean isTiedToRecord() {
        // Always true here; a subclass returning false keeps the vodel out of isSaved.
        return true;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }
}
