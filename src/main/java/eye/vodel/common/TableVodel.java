/*
 * Shows an EyeTableModel's table and keeps the selected row as its value. The table lives in the
 * model rather than in the inherited field, so getTable and setTable both go through source.
 */
package eye.vodel.common;

import com.jidesoft.grid.StyleModel;

import eye.transfer.EyeTable;
import eye.transfer.EyeTableModel;
import eye.vodel.event.VodelRefreshEvent;

/** A table shown to the user; its value is the selected row. */
public class TableVodel extends EyeTableVodel {

    public StyleModel style;

    /**
     * Protected so that a subclass can put its own model in place after construction.
     */
    protected EyeTableModel source;
    private Object value;

    public TableVodel(String name) {
        this(name, new EyeTableModel());
    }

    public TableVodel(String name, EyeTableModel source) {
        this.source = source;
        setName(name);
    }

    public EyeTableModel getSource() {
        return source;
    }

    @Override
    public EyeTable getTable() {
        return source.getTable();
    }

    public Object getValue() {
        return value;
    }

    @Override
    public void setTable(EyeTable table) {
        source.setTableData(table);
        // The DATA refresh after the model takes the new table tells the views to redraw the rows.
        refresh(VodelRefreshEvent.DATA);
    }

    public void setValue(Object row, boolean userInput) {
        value = row;
    }
}
