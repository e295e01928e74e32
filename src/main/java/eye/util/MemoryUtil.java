/*
 * Measures and manages heap use in three ways. gcIfFull forces collections when the heap is both
 * nearly full and growing. memoryReport forces one collection, then prints sizes in MB along with
 * the change since the previous report. addMemoryMonitor runs that report periodically on a timer.
 * The static fields lowwater and lastUsedMem carry state from one call to the next.
 */
package eye.util;

import com.google.common.base.Stopwatch;

import eye.util.logging.Log;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class MemoryUtil {
	public static final long FIVE_MINUTES = 1000 * 60 * 5;
	static float lowwater;
	private static Timer memoryTimer;
	
	public static void addMemoryMonitor(long rateMS) {
		// Cancelling the previous timer means at most one monitor runs at a time; the new daemon
		// timer fires immediately and then every rateMS.
		if (memoryTimer != null)
			memoryTimer.cancel();
		memoryTimer = new Timer(true);
		memoryTimer.schedule(new MemoryMonitor(), 0, rateMS);
	}
	
	/**
	 * Forces repeated garbage collection when the used fraction of the heap is
	 * above percentFull and used memory has grown since the last call.
	 * @param percentFull -- the used/total fraction above which a gc is considered
	 */
	public static void gcIfFull(float percentFull) {
		Runtime runtime = Runtime.getRuntime();
		// Megabytes here are 10^6 bytes, whereas memoryReport divides by 2^20.
		float total = (runtime.totalMemory() / 1000000f);
		float used = (runtime.totalMemory() - runtime.freeMemory())
				/ 1000000f;
		if (used/total > percentFull)
		 {
			// see whether we have grown since the last time
			if (used > lowwater * 1.04f)
			{
				 for (int x=0;x<10;x++)
				 {
				 	runtime.gc();
					runtime.runFinalization();
				 }
			}
		}
		// reset the lowwater mark back to present
		lowwater = (runtime.totalMemory() - runtime.freeMemory()) / 1000000f;

	}

	public static String memoryReport(String newline) {
		if (newline.contains("<br"))
			return memoryReport("<h3>Memory Statistics[MB] </h3>", newline);
		else
			return memoryReport(newline+"#####  Memory statistics [MB] #####"+newline, newline);

	}

	private static long lastUsedMem;

	public static String memoryReport(String title, String newline) {
		StringBuilder buf = new StringBuilder();
		Object ob = new Object();
		// A weak reference is cleared only after a collection has actually run, so the loop below
		// keeps requesting gc until that happens, giving up after 5 seconds.
		WeakReference<Object> weakRef = new WeakReference<Object>(ob);
		ob = null;

		Stopwatch watch = Stopwatch.createStarted();
		while (weakRef.get() != null) {
			System.gc();
			if (watch.elapsed(TimeUnit.SECONDS) > 5) {
				buf.append(newline + "Warning:Could not get System.gc to trigger");
				break;
			}
		}

		Runtime runtime = Runtime.getRuntime();
		int mb = 1024 * 1024;
		buf.append(title);
		long memused = runtime.totalMemory() - runtime.freeMemory();
		buf.append("Used Memory:" + memused / mb);

		buf.append(newline + "Free Memory:" + runtime.freeMemory() / mb);
		buf.append(newline + "Max Memory:" + runtime.maxMemory() / mb);

		// On the first report lastUsedMem is still 0, so no Diff is shown; later, e.g. 300 MB now
		// versus 280 before prints Diff:20, truncated by integer division.
		if (lastUsedMem > 0) {
			buf.append(" Diff:" + NumberUtil.formatNumber( (memused - lastUsedMem) / mb));
		}
		lastUsedMem = memused;
		return buf.toString();
	}

	private static class MemoryMonitor extends TimerTask {

		@Override
		public void run() {
			Log.info(memoryReport(
					"\n####Memory Monitor#####\n\t", "\n\t"),"memory");

		}

	}
}
