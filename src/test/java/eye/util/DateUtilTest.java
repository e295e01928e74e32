/*
 * Checks DateUtil's user dates, which put the month first and accept a dash or a slash or a bare
 * year, and that out-of-range input is rejected. It also checks the yyyy-MM-dd server format both
 * ways and toDate.
 */
package eye.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;

class DateUtilTest {

	/**
	 * Takes a 1-based month and subtracts 1 for GregorianCalendar's 0-based months; the time is
	 * midnight in the local zone.
	 */
	private static Date date(int year, int month, int day) {
		return new GregorianCalendar(year, month - 1, day).getTime();
	}

	@Test
	void userFormatIsMonthDayYear() {
		// "1-4-1995" is January 4, not April 1.
		assertEquals(date(1995, 1, 4), DateUtil.parseUserDate("1-4-1995"));
		assertEquals(date(2020, 12, 31), DateUtil.parseUserDate("12/31/2020"));
		// The display format writes month and day without leading zeros.
		assertEquals("1-4-1995", DateUtil.displayFormat.format(date(1995, 1, 4)));
	}

	@Test
	void bareYearIsFirstOfJanuary() {
		assertEquals(date(1995, 1, 1), DateUtil.parseUserDate("1995"));
	}

	@Test
	void badUserDateIsRejected() {
		// Month 13 and day 40 throw DataEntryException instead of rolling over into a later date.
		assertThrows(DataEntryException.class, () -> DateUtil.parseUserDate("13-40-1995"));
	}

	@Test
	void serverFormatRoundTrips() throws Exception {
		assertEquals(date(2006, 2, 3), DateUtil.serverFormat.parse("2006-02-03"));
		assertEquals("2006-02-03", DateUtil.serverFormat.format(date(2006, 2, 3)));
		assertEquals(date(2006, 2, 3), DateUtil.toDate("2006-02-03"));
	}
}
