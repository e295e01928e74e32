package eye.client.service.stock;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class TickerSorterServiceTest {
	@Test
	void oldScaleBandsThreeValues() {
		// the minimum alone, five bands from 2 to 3, and 3 and up
		assertEquals(7, new TickerSorterService().getLabeledScaleOld("x", new double[] { 3, 1, 2 }).size());
	}
}
