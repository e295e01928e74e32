package eye.page.stock;

import eye.transfer.EyeRecord;
import eye.transfer.EyeType;
import eye.util.ExceptionUtil;
import eye.util.NamedObject;
import eye.util.ObjectUtil;
import eye.vodel.term.TermVodel;

/** hard-wired pointer to another record */
public class EyeRef extends NamedObject implements Cloneable {
    
    public String recordDescription;  // this can and should be different than recordLabel
    public String recordLabel;
    /**
     * Equality and hashing rely on this id; refs without an id hash by their data.
     */
    public Long recordId; // non-null if & only if it points to a concrete table
    public String recordName;
    public EyeRecord recordData;
    public EyeType recordType;
    public String recordAccount;
    public boolean hasVars;

    public EyeRef(EyeRecord rec, EyeType type) {
        recordLabel=rec.getLabel();
        recordId=rec.getId();
        recordName=rec.getName();
        recordType=type;
    }

    public EyeRef(EyeType type) {
        this(type.name(), type.name());
    }

    public EyeRef(EyeType type, String label) {
        this(type.name(), label);
    }

    public EyeRef(HasAccountPage rec) {
        this.setRecordId(rec.getRecordId());
        recordDescription=rec.summary.description.getValue();
        recordLabel=rec.getLabel();
        recordType=rec.getRecordType();
    }

    /** assume type has an entry ie PriceMap or LTPortfolio */
    public EyeRef(String name) {
    	this(name, name);
    }

    public EyeRef(String name, Long id, String label, String description) {
        set(name, label, description);
        setRecordId(id);
    }
    
    
    public EyeRef(String name, String label) {
        // The name doubles as the type; a name that is not an EyeType constant throws.
        set(name, label);
        recordType=EyeType.valueOf(name);
    }

	public EyeRef copy() {
        try {
            return (EyeRef) clone();
        } catch (CloneNotSupportedException e) {
            throw ExceptionUtil.wrap(e);
        }
    }

    @Override public boolean equals(Object object) {
        if (object==this) return true;
        if (!(object instanceof EyeRef)) return false;
        EyeRef that=(EyeRef) object;
        // Refs are equal when both their data and their id match; labels and names are ignored.
        if (!ObjectUtil.equals(recordData, that.recordData))
            return false;
        return ObjectUtil.equals(recordId, that.recordId);
    }

    @Override public String getLabel() { return recordLabel; }

    public String getPrettyDescription() {
        if (hasVars) return TermVodel.getLabel(recordDescription);
        else return recordDescription;
    }

    public Long getRecordId() { return recordId; }

    @Override public int hashCode() { 
        // Refs without an id hash by their data, as equals then compares only the data.
        if (recordId==null) return recordData==null ? 0 : recordData.hashCode();
        return recordId.intValue(); 
    }

    /**
     * A ref counts as empty only when it has neither an id nor a label.
     */
    public boolean isEmpty() { return recordId == null && recordLabel==null; }

    public void put(String attr, Object value) {
        if (attr.equals("label"))
            recordLabel = value.toString();
        else if (attr.equals("name")) {
            recordName=value.toString();
            // Names must not contain "<".
            assert !recordName.contains("<");
        }
        else if (attr.equals("id"))
            setRecordId(((Number) value).longValue());
        else if (attr.equals("description"))
            recordDescription=value.toString();
        else if (attr.equals("data"))
            recordData=(EyeRecord) value;
        else throw new IllegalStateException(attr + " not supported for refs");
    }

    public void setRecordId(Long id) { this.recordId = id; }
    
    public String toHandle() {
        // Example: label "Growth" with id 12 gives "Growth[12]"; no label and no id gives
        // "unknown".
        String ret = recordLabel == null ? "unknown" : recordLabel;
        if (recordId != null)
            ret += "[" + recordId + "]";
        return ret;
    }

    @Override public String toString() { return toHandle(); }

    @Override protected String getTypeSuffix() { return "Ref"; }
    
    private void set(String type, String label) {
        recordName = type;
        recordLabel = label;
    }
    private void set(String type, String label, String description) {
        set(type, label);
        this.recordDescription = description;
    }

}
