package eye.service.stock;

import eye.service.EyeService;

/** Base of the services that run backtests in the background. */
public abstract class BacktestService extends EyeService {

  @Override
  protected void init() {
  }

  /** state of a background backtest, as the server reports it */
  public enum Status {
    waiting, ready, error
  }
}
