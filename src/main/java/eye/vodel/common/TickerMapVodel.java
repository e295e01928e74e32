package eye.vodel.common;

import com.jidesoft.chart.util.Pair;

import eye.EyeConstants;
import eye.client.service.stock.TickerTableModel;

import java.util.Map;

/**
 * A table of tickers shown as a map or chart; the value is the selected ticker's row. Holds the
 * user's sort and scatter chart choices.
 */
public class TickerMapVodel extends TableVodel {

    public StringVodel sortBy = add(new StringVodel());
    public DoubleListVodel sortByList = add(new DoubleListVodel());
    /** At most this many sort categories, the band count the sorter's scales aim at. */
    public IntBoxVodel sortByMax = add(new IntBoxVodel(null, "Categories", 6));
    public TextBoxVodel scatterChartX = add(new TextBoxVodel());
    public TextBoxVodel scatterChartY = add(new TextBoxVodel());
    public ComboBoxVodel<String> scatterChartColor = add(new ComboBoxVodel<String>());
    public ComboBoxVodel<String> scatterRegression = add(new ComboBoxVodel<String>());

    /** The column the display is currently sorted by, apart from the user's own choice. */
    private String currentSort;

    public TickerMapVodel(String name) {
        super(name);
        // the slaves' docks are "Results Table", "Results Pie"... (EyeDock's result titles)
        setLabel("Results");
        // Replaces the plain model the TableVodel constructor made; getSource casts source to
        // TickerTableModel, so this must stay a TickerTableModel.
        source = new TickerTableModel(this);
        // Names are set after the fields were added, and must match the shared constants.
        sortBy.setName(EyeConstants.SORT_BY);
        sortByList.setName(EyeConstants.SORT_BY_LIST);
        sortByMax.setName(EyeConstants.SORT_BY_MAX);
        scatterChartX.setLabel("x axis");
        scatterChartY.setLabel("y axis");
    }

    public Pair getRange(String column) {
        return getSource().getRange(column);
    }

    public String getSelectedTickerId() {
        Map row = (Map) getValue();
        // No selection gives a null id, as does a row without "TickerId".
        return row == null ? null : (String) row.get("TickerId");
    }

    public String getSortBy() {
        return currentSort;
    }

    @Override
    public TickerTableModel getSource() {
        return (TickerTableModel) source;
    }

    /**
     * Changes only the current sort; the user's choice in sortBy is left as it is.
     */
    public void setSortBy(String column) {
        currentSort = column;
    }

    /** Sorts the display by sector, the order tickers have when the user chose none. */
    public void useDefaultSort() {
        currentSort = EyeConstants.CUSTOM_GROUP_SECTOR;
    }
}
