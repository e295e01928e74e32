package eye.vodel.common;

import eye.transfer.EyeTable;
import eye.vodel.DataVodel;

/** Holds a table of data; tables are local, that is not saved with the record, by default. */
public class EyeTableVodel extends DataVodel {

    private EyeTable table;

    /**
     * Local by default, so the table is not saved with the record unless setLocal(false) is called
     * later.
     */
    public EyeTableVodel() {
        setLocal(true);
    }

    public EyeTable getTable() {
        return table;
    }

    public void setTable(EyeTable table) {
        this.table = table;
    }
}
