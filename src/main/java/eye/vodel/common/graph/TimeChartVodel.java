package eye.vodel.common.graph;

import eye.client.yaml.TimeTableModel;
import eye.vodel.DataVodel;
import eye.vodel.common.DateRangeVodel;

import java.util.Date;

/** A chart of time series data over a range of dates. */
public class TimeChartVodel extends DataVodel {

    public static TimeChartVodel createGraph(String name, String label, Date begin, Date end) {
        TimeChartVodel chart = new TimeChartVodel();
        chart.setName(name);
        chart.setLabel(label);
        // false: the starting range is set by code, not by the user.
        chart.range.setValue(begin, end, false);
        return chart;
    }

    /** Whether the chart may fetch its own data. */
    public boolean allowDataFetch = true;
    public DateRangeVodel range = add(new DateRangeVodel());

    /**
     * final, so getSource always returns the same model for the chart's life.
     */
    private final TimeTableModel source = new TimeTableModel();

    public TimeTableModel getSource() {
        return source;
    }
}
