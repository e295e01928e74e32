/*
 * Checks TimeBreakdownSlave.monthlyReturns on a cumulative percent series, which yields one value
 * per calendar month.
 */
package eye.swing.common.graph;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import eye.client.yaml.TimeTableModel;
import eye.transfer.EyeTable;
import eye.util.DateUtil;

import org.junit.jupiter.api.Test;

/** The breakdown's bars: each month's return compounds from where the month before ended. */
class TimeBreakdownSlaveTest {

	@Test
	void monthlyReturnsOfACumulativeSeries() {
		EyeTable series = new EyeTable();
		series.addColumns("Date:Date, Strategy:Float, SPY:Float");
		series.addRow(DateUtil.toDate("2019-01-02"), 0.0, 0.0);
		series.addRow(DateUtil.toDate("2019-01-31"), 10.0, 0.0);
		series.addRow(DateUtil.toDate("2019-02-01"), 21.0, 0.0);
		series.addRow(DateUtil.toDate("2019-02-28"), 0.0, 0.0);
		series.addRow(DateUtil.toDate("2019-03-01"), 10.0, 0.0);
		TimeTableModel model = new TimeTableModel();
		model.setTableData(series);
		double[] months = TimeBreakdownSlave.monthlyReturns(model).stream().mapToDouble(d -> d).toArray();
		// Only each month's last value counts. January goes from 0 to 10: 10%. February starts
		// from 110 (the month before) and ends at 0, or 100, so it is 100/110 - 1, about -9.09%;
		// the 21 in mid-February plays no part. March goes from 100 to 110: 10% again.
		assertArrayEquals(new double[] { 10, (100 / 110.0 - 1) * 100, 10 }, months, 1e-9);
	}
}
