package eye.vodel.term;

import eye.prop.OpType;
import eye.prop.Prop;
import eye.util.ObjectUtil;
import eye.vodel.term.userparser.ValueParserService;

import java.util.Date;
import java.util.IdentityHashMap;
import java.util.List;

/**
 * A term holding one value: a literal (number, boolean, date, text), a prop, a coded value or a
 * reference to a variable. An empty value term is a place still to be filled.
 */
public class ValueTermVodel extends TermVodel {

    /** Parses the text of coded values (classification codes) for this term. */
    public Operator codedFormatter;

    private Object value;

    public ValueTermVodel() {
        super(Ops.VALUE);
    }

    public ValueTermVodel(double value) {
        this();
        // Values set by the constructors do not mark the page dirty.
        setValue(value, false);
    }

    public ValueTermVodel(Prop value) {
        this();
        setValue(value, false);
    }

    /** Sets the value from text, through the coded formatter when there is one. */
    public void callSetValue(String text) {
        // Only a ClassifyOp formatter parses codes. The text must match exactly one code, so none
        // or several is an error.
        if (codedFormatter instanceof ClassifyOp) {
            List<ClassifyCode> codes = ClassifyService.get().parse(text, false);
            if (codes.size() != 1)
                throw new UserParseException(text + " is not a known classification");
            setValue(codes.get(0), true);
        } else
            setValue(ValueParserService.get().parseValue(this, text), true);
    }

    @Override
    public OpType getCurrentType() {
        // Checked in order: prop, referenced variable, then literal kinds.
        if (value instanceof Prop)
            return ((Prop) value).opType;
        if (value instanceof TermVodel)
            return ((TermVodel) value).getCurrentType();
        if (value instanceof Number)
            return OpType.numOp;
        if (value instanceof Boolean)
            return OpType.boolOp;
        if (value instanceof Date)
            return OpType.dateOp;
        if (value instanceof String)
            return OpType.stringOp;
        // An empty value falls back to the operator. A place padded with num-value reports numOp.
        return op.getReturnType();
    }

    /** The name, else the value's handle. */
    @Override
    public String getHandle() {
        return getName() != null ? getName() : getValueHandle();
    }

    /** The prop's or variable's name, else the value as text: what a named term shows after its "name =". */
    public String getValueHandle() {
        if (value instanceof Prop)
            return ((Prop) value).getName();
        if (value instanceof TermVodel)
            return ((TermVodel) value).getHandle();
        if (value instanceof ValueFormatter.CodedValue)
            return ((ValueFormatter.CodedValue) value).getLabel();
        // "?" marks an empty place, as TemplateOp does for a missing child.
        return value == null ? "?" : ObjectUtil.format(value);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <V> V getValue() {
        return (V) value;
    }

    /**
     * Parses text the user typed. A parse giving a term (a classification or a variable) returns
     * that term, one giving an operator returns a term with it; otherwise the value is set here.
     */
    public TermVodel populateUserValue(String text) {
        Object v = ValueParserService.get().parseValue(this, text);
        if (v == null)
            throw new UserParseException("Could not understand " + text);
        // A non-local term is a variable, so it is stored as a reference. A local term is returned
        // to replace this one.
        if (v instanceof TermVodel && !((TermVodel) v).isLocal())
            setValue(v, true);
        else if (v instanceof TermVodel)
            return (TermVodel) v;
        else if (v instanceof Operator)
            return new TermVodel((Operator) v);
        else
            setValue(v, true);
        return this;
    }

    /**
     * Sets the value; the term takes the value operator of the value's type.
     * @param userInput the user made the change: the page is dirty and out of date
     */
    public void setValue(Object value, boolean userInput) {
        this.value = value;
        // The operator follows the value's type. For example, 3.0 gives num-value. A null value
        // keeps the current value operator.
        op = Ops.getValueFor(getCurrentType());
        if (userInput && getPage() != null) {
            getPage().setDirty(true);
            getPage().setOutOfDate(true);
        }
    }

    @Override
    protected TermVodel copy(IdentityHashMap<TermVodel, TermVodel> copies) {
        ValueTermVodel t = (ValueTermVodel) super.copy(copies);
        // The value object is shared with the copy. A reference to a copied variable is relinked
        // afterwards.
        t.value = value;
        t.codedFormatter = codedFormatter;
        return t;
    }

    @Override
    protected TermVodel newCopy() {
        return new ValueTermVodel();
    }

    /** Points a reference to a copied variable at its copy. */
    void relink(IdentityHashMap<TermVodel, TermVodel> copies) {
        // Only references to terms copied in the same pass are moved. Others keep pointing at the
        // original variable.
        if (copies.containsKey(value))
            value = copies.get(value);
    }
}
