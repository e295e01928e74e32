package eye.service.stock;

import eye.service.EyeService;
import eye.service.ServiceUtil;

import java.util.HashMap;
import java.util.Map;

/** The user's positions by ticker id. */
public class PositionService extends EyeService {
  protected final Map<String, EyePosition> positions = new HashMap<>();

  public static PositionService get() {
    return ServiceUtil.requireService(PositionService.class);
  }

  /** the position in the ticker, or null */
  public EyePosition getPosition(String tickerId) {
    return positions.get(tickerId);
  }

  public boolean hasPositions() {
    return !positions.isEmpty();
  }

  /** fills the position columns (weight, position-type, Estimated Value) of the table */
  public void process(TickerTable table) {
    throw new UnsupportedOperationException("PositionService.process");
  }

  @Override
  protected void init() {
  }
}
