package eye.client.service.stock;

import static org.junit.jupiter.api.Assertions.assertEquals;

import eye.service.ServiceEnv;
import eye.transfer.FetchService;
import eye.vodel.page.Env;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.junit.jupiter.api.Test;

class TickerSorterServiceTest {
	/** serves a sorting page with one plain row and one regex row that copies it */
	static class SortingPageService extends FetchService {
		@Override
		public Document getDocCachedToday(String url) {
			// The regex row names the Price row by "#Price", so any name matching .*_Growth takes
			// Price's format of 5, shown as "5.0\n".
			return Jsoup.parse("<table id=sorting-table><tr><td>Price</td><td></td><td>5</td></tr></table>"
					+ "<table id=regex-table><tr><td>.*_Growth</td><td></td><td>#Price</td></tr></table>");
		}
	}

	@Test
	void oldScaleBandsThreeValues() {
		// the minimum alone, five bands from 2 to 3, and 3 and up
		assertEquals(7, new TickerSorterService().getLabeledScaleOld("x", new double[] { 3, 1, 2 }).size());
	}

	@Test
	void regexRowCopyingAnotherOrderMatchesNames() {
		ServiceEnv.setEnv(Env.get());
		// Registered on the shared Env. It is removed in finally so that later tests fetch real
		// pages.
		FetchService fetch = Env.get().putService(new SortingPageService());
		try {
			TickerSorterService sorter = new TickerSorterService();
			sorter.init();
			assertEquals("5.0\n", sorter.getFormat("Sales_Growth"));
		} finally {
			Env.get().removeService(fetch);
			ServiceEnv.setEnv(null);
		}
	}
}
