/*
 * Checks that BacktestVodel.validate throws ValidationException for a reply whose backtestGraph
 * has Date, Strategy and SPY columns but only one row.
 */
package eye.page.stock;

import static org.junit.jupiter.api.Assertions.assertThrows;

import eye.transfer.EyeRecord;
import eye.transfer.EyeTable;
import eye.util.DateUtil;
import eye.util.ValidationException;

import org.junit.jupiter.api.Test;

class BacktestVodelTest {

	@Test
	void validateRefusesAGraphOfOneRow() {
		EyeTable graph = new EyeTable();
		graph.addColumns("Date:Date, Strategy:Float, SPY:Float");
		// A single data row, the case validate must refuse.
		graph.addRow(DateUtil.toDate("2019-01-02"), 1.0, 1.0);
		EyeRecord reply = new EyeRecord();
		reply.set("backtestGraph", graph);
		assertThrows(ValidationException.class, () -> new BacktestVodel().validate(reply));
	}
}
