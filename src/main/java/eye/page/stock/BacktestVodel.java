/*
 * Builds the parts of a backtest: a time chart over a default range ending today, a BackMapVodel
 * for trades, a non-local table named monteTable, and a dialog date range. validate checks a
 * returned record's backtestGraph table. callBacktest runs the view's backtest on the rendering
 * thread when the widget is a BacktestView, and otherwise only logs.
 */
package eye.page.stock;

import eye.EyeConstants;
import eye.swing.stock.BacktestView;
import eye.transfer.EyeRecord;
import eye.transfer.EyeTable;
import eye.transfer.EyeTableUtil;
import eye.util.DateUtil;
import eye.util.ValidationException;
import eye.util.logging.Log;
import eye.vodel.Vodel;
import eye.vodel.common.DateRangeVodel;
import eye.vodel.common.EyeTableVodel;
import eye.vodel.common.TableVodel;
import eye.vodel.common.graph.TimeChartVodel;
import eye.vodel.service.RenderingService;

import java.util.Date;

/** backtest vodel */
public class BacktestVodel extends Vodel {
    public TimeChartVodel chart;
    public BackMapVodel map;
    public EyeTableVodel monte;
    public DateRangeVodel dialogRange;
    
    public BacktestVodel() {
        createBacktest();
    }


    public void callBacktest() {
        // Without a BacktestView widget nothing is run; the call is only logged.
        if (getWidget() instanceof BacktestView) {
             RenderingService.get().runOnRenderingThread(
                     () -> ((BacktestView) getWidget()).callBacktest());
        }
        else Log.info("Triggered backtest");
    }
    
    
    public void checkValidChart() {
    }
    /**
     * Counts as having data once the chart has a widget, whether or not the chart holds any rows.
     */
    public boolean hasData() { return chart != null && chart.getWidget() != null; }

    public void validate(EyeRecord record) {
        EyeTable t = (EyeTable) record.require("backtestGraph");
        // A graph needs at least two rows, and columns 1 and 2 must each hold values; column 0 is
        // not checked here.
        if (t.getRowCount() < 2)
            throw new ValidationException("Backtest should have at least two rows!");
        EyeTableUtil.validateColumnHasValue(t, 1);
        EyeTableUtil.validateColumnHasValue(t, 2);
    }


    protected void createBacktest() {
        // The default range reaches five years back.
        createBacktest(5);
    }

    protected void createBacktest(int minYears) {
        // With minYears 5, the range runs from this moment five years ago to today's pure date.
        chart = TimeChartVodel.createGraph("backtestGraph", "Backtest", 
                DateUtil.addYears(new Date(), -1 * minYears), DateUtil.getPureDate());
        chart.setType("BackChart");
        chart.range.updateArgs = "backtest";
        chart.range.setLabel("Backtest Range");
        chart.range.setMinDate(EyeConstants.firstDate);
        // the range chosen for the backtest goes with the request, as the background run sends it
        chart.range.low.setName("backtestBegin");
        chart.range.high.setName("backtestEnd");
        map = new BackMapVodel("tradeTable", this);
        // The map's source is expected to carry a filter once the map is built.
        assert map.getSource().hasFilter();
        
        monte=add(new TableVodel("monteTable"));
        monte.setLocal(false);
        // The table is added before the map and the chart, so the child order is table, map,
        // chart, then the dialog range.
        add(map);
        add(chart);
        
        dialogRange=add(new DateRangeVodel("dialogRange"));
        dialogRange.setName("dialogRange");

    }

}
