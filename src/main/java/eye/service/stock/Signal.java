package eye.service.stock;

/** A buy or sell signal the user acts on for a watchlist pick; sent by name. */
public enum Signal {
  /**
   * Sent by name, so renaming a constant changes what is sent.
   */
  buy, sell
}
