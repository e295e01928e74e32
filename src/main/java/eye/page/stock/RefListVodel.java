package eye.page.stock;

import eye.transfer.EyeType;
import eye.vodel.DataVodel;

import java.util.ArrayList;
import java.util.List;

/** a list of refs to records of one type */
public class RefListVodel extends DataVodel {

    public final EyeType refType;
    /**
     * Filled in place. The list itself is final and never replaced.
     */
    public final List<EyeRef> refs = new ArrayList<EyeRef>();
    public String emptyText;
    /** only records whose group matches are offered */
    public String filter;
    /**
     * One column unless set.
     */
    public int numColumns = 1;
    /** a ref to a newly saved page, to be added by the view */
    public EyeRef newRef;

    public RefListVodel(String name, EyeType refType) {
        setName(name);
        this.refType = refType;
    }
}
