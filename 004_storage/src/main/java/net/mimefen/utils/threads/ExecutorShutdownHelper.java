/*
 * Stops an executor in two steps: shutdown refuses new tasks, then a bounded wait lets running
 * tasks finish. A forced cancel is optional, for when the wait runs out or is interrupted. The
 * class keeps no state and is used only through its static method.
 */
package net.mimefen.utils.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shuts down executors: no new tasks are accepted, and the shutdown waits until the running tasks
 * are completed or the timeout has passed.
 */
public final class ExecutorShutdownHelper {

    private static final Logger LOGGER = LoggerFactory.getLogger(ExecutorShutdownHelper.class);

    /**
     * Private, so the class, which has only static members, is never instantiated.
     */
    private ExecutorShutdownHelper() {
    }

    /**
     * Stops accepting new tasks and waits up to the timeout for the running tasks. Never throws.
     *
     * @param executorService executor to shut down
     * @param name            name of the executor for log messages
     * @param timeout         longest wait for the running tasks
     * @param timeUnit        unit of the timeout
     * @param force           true to cancel the tasks still running after the timeout (or when
     *                        the wait is interrupted)
     */
    public static void shutdown(@NotNull ExecutorService executorService, @NotNull String name, long timeout,
                                @NotNull TimeUnit timeUnit, boolean force) {
        // shutdown must come before the wait. Otherwise the executor keeps accepting tasks and
        // awaitTermination could only end by timeout.
        executorService.shutdown();
        try {
            if (!executorService.awaitTermination(timeout, timeUnit)) {
                // The warning is logged whether or not force is set.
                LOGGER.warn("{}: Executor not terminated within {} {}", name, timeout, timeUnit);
                if (force) {
                    executorService.shutdownNow();
                }
            }
        } catch (InterruptedException ex) {
            if (force) {
                executorService.shutdownNow();
            }
            // Restores the interrupt flag that the exception cleared, so callers up the stack
            // still see the interruption.
            Thread.currentThread().interrupt();
        }
    }
}
