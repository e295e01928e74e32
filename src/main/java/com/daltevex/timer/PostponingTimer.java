/*
 * Calls the listener on the thread running run once the delay has passed since the latest restart.
 * Any thread may call restart; the deadline and the pending flag are shared under this object's
 * lock.
 */
package com.daltevex.timer;

/**
 * Triggers once the delay has passed since the last restart: restarts in quick succession
 * postpone the trigger, so they are coalesced into one.
 */
public class PostponingTimer implements Timer {
    private final long delayNanos;
    private final TimerListener listener;
    private boolean pending;
    private long deadline;

    public PostponingTimer(int delayMillis, TimerListener listener) {
        this.delayNanos = delayMillis * 1000000L;
        this.listener = listener;
    }

    @Override
    public synchronized void restart() {
        deadline = System.nanoTime() + delayNanos;
        pending = true;
        notifyAll();
    }

    @Override
    public void run() {
        try {
            while (true) {
                synchronized (this) {
                    while (!pending) {
                        wait();
                    }
                    long left;
                    // Loops because wait can return early, spuriously or after a restart moved the
                    // deadline; with 1.5 ms left it waits 1 ms plus 500000 ns, then checks again.
                    while ((left = deadline - System.nanoTime()) > 0) {
                        wait(left / 1000000L, (int) (left % 1000000L));
                    }
                    pending = false;
                }
                // Called outside the lock, so a restart during the listener is not blocked and
                // leads to one more trigger.
                listener.timerTriggered();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
