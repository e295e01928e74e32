package eye.service.stock;

/** The reasons given for a signal. */
public final class SignalReason {

  private SignalReason() {
  }

  public static String toPrettyString(String[] reasons) {
    // e.g. reasons a and b give "a, b".
    return String.join(", ", reasons);
  }
}
