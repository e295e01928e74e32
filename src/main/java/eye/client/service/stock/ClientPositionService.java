package eye.client.service.stock;

import eye.service.ServiceEnv;
import eye.service.stock.EyePosition;
import eye.service.stock.PositionService;
import eye.service.stock.StockOrder;

import java.util.List;

/** Positions the client works out from the orders it sends. */
public class ClientPositionService extends PositionService {

	/** replaces a plain PositionService that PositionService.get() may have started */
	public static ClientPositionService get() {
		// The true flag makes the client class the registered PositionService.
		return ServiceEnv.get().requireService(ClientPositionService.class, true);
	}

	/**
	 * Adds the shares of each ticker order to its position. Adding to a position averages its cost;
	 * reducing it keeps the cost; a position that crosses zero starts over at the order's price.
	 */
	public void updateFromOrders(List<StockOrder> orders) {
		for (StockOrder order : orders) {
			// Orders without a ticker move no position.
			if (order.getTickerId() == null)
				continue;
			EyePosition p = positions.computeIfAbsent(order.getTickerId(), id -> new EyePosition());
			double shares = p.shares + order.getShares();
			// A product of zero or more means the order adds to the position or opens it, e.g. 10
			// at 5 plus 10 at 7 averages to (50 + 70) / 20 = 6.
			if (p.shares * order.getShares() >= 0)
				p.avgCost = (p.shares * p.avgCost + order.getShares() * order.getPrice()) / shares;
			else if (p.shares * shares < 0)
				p.avgCost = order.getPrice();
			p.shares = shares;
			// A flat position is dropped, so the map never holds zero shares.
			if (shares == 0)
				positions.remove(order.getTickerId());
		}
	}
}
