/*
 * Checks FIRST_PUBLIC_DATE against a GregorianCalendar date at local midnight, whose month
 * argument counts from zero.
 */
package eye;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;

class EyeConstantsTest {

	@Test
	void firstPublicDateIsJanuaryFourth1995() {
		assertEquals(new GregorianCalendar(1995, 0, 4).getTime(), EyeConstants.FIRST_PUBLIC_DATE);
	}
}
