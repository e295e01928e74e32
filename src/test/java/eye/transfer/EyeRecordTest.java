/*
 * Builds an EyeRecord holding an id, a nested labelled record, a list of lists, a date, a typed
 * table and an EyeData. It writes the record to YAML, loads it back with EyeRecord.load, and
 * checks the result equals the original.
 */
package eye.transfer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

public class EyeRecordTest {

	@Test
	public void yamlRoundTrip() {
		EyeRecord nested = new EyeRecord();
		// A label containing ": " checks that text which looks like a YAML key survives the round
		// trip.
		nested.setLabel("inner: label");
		EyeTable table = new EyeTable();
		table.addColumns("TickerId:String,row-id:Integer,score:Float,begin:Date");
		table.addRow("s-SPY-20060203", 1, 2.5, new Date(1234567890123L));
		// This row has a NaN score and a null date, so missing values in typed columns go through
		// the round trip too.
		table.addRow("s-A-7E", 2, Double.NaN, null);
		EyeRecord record = new EyeRecord();
		record.setId(12L);
		record.set("data", nested);
		record.set("typed-refs", List.of(List.of("macro", 5L, "Synopsis")));
		record.set("as-of-date", new Date(1000L));
		record.set("tickers", table);
		record.set("strategy", new EyeData("strategy"));

		EyeRecord back = EyeRecord.load(record.toYaml());

		assertEquals(record, back);
		// The row-id cell must come back as an Integer, the type its column declares.
		assertSame(Integer.class, ((EyeTable) back.get("tickers")).getValueAt(0, 1).getClass());
	}
}
