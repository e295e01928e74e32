package eye.util;

import eye.util.logging.Log;

/**
 * Logs how long steps take. A report gives the time since the last mark and since the start;
 * verbose watches log at INFO, others at FINE (category "timer").
 */
public class StopWatch {

	private final String name;
	private final boolean verbose;
	private long start;
	private long lastMark;
	/**
	 * Zero by default, so every report is logged.
	 */
	private int threshold;

	public StopWatch(Object owner, boolean verbose) {
		this.name = String.valueOf(owner);
		this.verbose = verbose;
		start();
	}

	/** starts a new lap */
	public void mark() {
		lastMark = System.currentTimeMillis();
	}

	/** reports and starts a new lap */
	public void report(String step) {
		report(step, true);
	}

	/** logs the step when its lap took at least the threshold; mark starts a new lap */
	public void report(String step, boolean mark) {
		long now = System.currentTimeMillis();
		long lap = now - lastMark;
		if (lap >= threshold) {
			// e.g. "loader: parse 120 ms (total 450 ms)".
			String msg = name + ": " + step + " " + lap + " ms (total " + (now - start) + " ms)";
			if (verbose)
				Log.info(msg, "timer");
			else
				Log.fine(msg, "timer");
		}
		// Without a mark the next lap still counts from the earlier mark, so steps add up.
		if (mark)
			lastMark = now;
	}

	public void reset() {
		start();
	}

	/** only laps of at least millis milliseconds are reported */
	public void setReportThreshold(int millis) {
		threshold = millis;
	}

	public void start() {
		// Both reset together, so the first lap and the total start at the same instant.
		start = lastMark = System.currentTimeMillis();
	}
}
