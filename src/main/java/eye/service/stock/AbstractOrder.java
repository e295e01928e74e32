package eye.service.stock;

import eye.util.PrettyPrintable;

import java.util.Date;

/**
 * The trade itself: what ticker, how many shares (negative when selling or shorting), at what
 * price, on what date, in which portfolio.
 */
public abstract class AbstractOrder implements PrettyPrintable {
  private Date date;
  private String portfolio;
  private double price;
  /**
   * Negative when selling or shorting; a double, so fractional shares fit.
   */
  private double shares;
  private String tickerId;

  public abstract double getBuyingPowerChange();

  public Date getDate() {
    return date;
  }

  public String getPortfolio() {
    return portfolio;
  }

  public double getPrice() {
    return price;
  }

  /** the number of shares, whatever the direction */
  public double getQuantity() {
    // e.g. -50 shares sold gives 50.
    return Math.abs(shares);
  }

  public double getShares() {
    return shares;
  }

  public TickerService.Ticker getTicker() {
    // Looked up from the id on each call rather than kept.
    return TickerService.get().getTickerById(tickerId);
  }

  public String getTickerId() {
    return tickerId;
  }

  public abstract boolean isPending();

  public void setDate(Date date) {
    this.date = date;
  }

  public void setPortfolio(String portfolio) {
    this.portfolio = portfolio;
  }

  public void setPrice(double price) {
    this.price = price;
  }

  public void setShares(double shares) {
    this.shares = shares;
  }

  public void setTickerId(String tickerId) {
    this.tickerId = tickerId;
  }

  public abstract void validate();
}
