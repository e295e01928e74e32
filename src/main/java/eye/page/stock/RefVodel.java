package eye.page.stock;

import eye.transfer.EyeType;
import eye.vodel.FieldVodel;

/** a field holding a ref to another record, e.g. a tear sheet macro */
public class RefVodel extends FieldVodel<EyeRef> {

    /**
     * The record type the ref points to, e.g. EyeType.macro for the trading rules.
     */
    public final EyeType refType;
    /** shown instead of a label while the ref is empty */
    public String defaultContent;

    public RefVodel(String name, EyeType refType) {
        setName(name);
        this.refType = refType;
    }

    public boolean isEmpty() {
        // An empty ref counts the same as no ref.
        return getValue() == null || getValue().isEmpty();
    }

    public void setDefaultContent(String defaultContent) {
        this.defaultContent = defaultContent;
    }

    /** sets the ref without marking the page dirty */
    public void setRawValue(EyeRef ref) {
        setValue(ref, false);
    }
}
