package eye.transfer;

import eye.service.stock.TickerService;

/** What a ticker formatter needs to render ticker ids. */
public class TickerFormatterData {
	/**
	 * Final, so the service is fixed at construction and never replaced.
	 */
	public final TickerService tickerService;

	public TickerFormatterData(TickerService tickerService) {
		this.tickerService = tickerService;
	}
}
