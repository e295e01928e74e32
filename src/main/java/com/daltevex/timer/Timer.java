package com.daltevex.timer;

/**
 * A timer is run on its own thread and triggers its listener after it has been restarted.
 */
public interface Timer extends Runnable {
    /**
     * May be called from any thread while run is running.
     */
    void restart();

    interface TimerListener {
        void timerTriggered();
    }
}
