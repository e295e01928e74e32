package com.daltevex;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javafx.application.Platform;

/**
 * Starts the JavaFX toolkit once per test JVM and runs code on its thread.
 */
public final class FxThread {
    /**
     * Guarded by the class lock in start. Platform.startup throws if the toolkit is already
     * running, so this flag is what makes repeat calls from other test classes harmless.
     */
    private static boolean started;

    private FxThread() {
    }

    public static synchronized void start() {
        if (!started) {
            Platform.startup(() -> { });
            // a test closing its last window must not end the toolkit for the tests after it
            Platform.setImplicitExit(false);
            started = true;
        }
    }

    /**
     * Runs the supplier on the JavaFX thread and waits at most 10 s. A TimeoutException ends the
     * wait, and an exception from the supplier comes back wrapped in an ExecutionException.
     * Calling this from the JavaFX thread itself blocks that thread, so the queued task can only
     * end by the timeout.
     */
    public static <T> T call(Supplier<T> supplier) throws Exception {
        FutureTask<T> task = new FutureTask<>(supplier::get);
        Platform.runLater(task);
        return task.get(10, TimeUnit.SECONDS);
    }
}
