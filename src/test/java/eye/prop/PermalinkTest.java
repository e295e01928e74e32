/*
 * Parses FRED, ALFRED and Quandl series links through ValueParserService as numeric terms and
 * checks which prop each one yields. It also checks that a FRED link with no series id is refused
 * with a DataEntryException. The first test removes the props it created from the entity's prop
 * map in finally, so later tests start without them.
 */
package eye.prop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import eye.util.DataEntryException;
import eye.vodel.term.userparser.ValueParserService;

import org.junit.jupiter.api.Test;

/** A FRED, ALFRED or Quandl permalink typed into a term is the prop of its series. */
class PermalinkTest {

	@Test
	void permalinkParsedToItsProp() {
		try {
			Prop gdp = (Prop) ValueParserService.parse("https://fred.stlouisfed.org/series/GDP", OpType.numOp);
			assertEquals("FRED_GDP", gdp.getName());
			// The ALFRED link with the same series id must resolve to the very same Prop instance
			// as the FRED link.
			assertSame(gdp, ValueParserService.parse("https://alfred.stlouisfed.org/series?seid=GDP", OpType.numOp));
			assertEquals("QUANDL_FRED_GDP", ((Prop) ValueParserService.parse(
					"https://www.quandl.com/data/FRED/GDP-Gross-Domestic-Product", OpType.numOp)).getName());
		} finally {
			NameInfo.getEntity().allProps.getMap().remove("FRED_GDP");
			NameInfo.getEntity().allProps.getMap().remove("QUANDL_FRED_GDP");
		}
	}

	@Test
	void permalinkNamingNoSeriesRefused() {
		assertEquals("Could not parse the quandl code you provided", assertThrows(DataEntryException.class,
				() -> ValueParserService.parse("https://fred.stlouisfed.org/series/", OpType.numOp)).getMessage());
	}
}
