package eye.service.stock;

/** Shares held in one ticker (negative when short) and their average cost per share. */
public class EyePosition {
  public double shares;
  public double avgCost;

  public boolean isLong() {
    // A flat position of 0 shares is not long, so PositionService labels it Short.
    return shares > 0;
  }
}
