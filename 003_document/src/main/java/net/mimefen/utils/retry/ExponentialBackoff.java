/*
 * Computes each pause from the attempt number alone and keeps no state between calls, so one
 * instance can serve several retry loops.
 */
package net.mimefen.utils.retry;

import java.util.concurrent.ThreadLocalRandom;

/**
 * Doubles the pause after each failed try, starting at the initial pause and never exceeding the
 * maximum. With jitter, a pause is drawn at random between half and all of that value, so clients
 * failing at the same moment do not retry at the same moment.
 */
public class ExponentialBackoff implements RetryDelay {

    private final long initialMs;
    private final long maxMs;
    private final boolean jitter;

    /**
     * @param initialMs pause after the first failed try in milliseconds
     * @param maxMs     longest pause in milliseconds
     * @param jitter    true to randomize each pause
     */
    public ExponentialBackoff(long initialMs, long maxMs, boolean jitter) {
        this.initialMs = initialMs;
        this.maxMs = maxMs;
        this.jitter = jitter;
    }

    /**
     * Attempt numbers below 1 are treated as the first, giving the initial pause.
     */
    @Override
    public long getDelay(int attempt) {
        // The shift is capped so that a large attempt number cannot overflow.
        long delay = Math.min(maxMs, initialMs << Math.min(Math.max(attempt - 1, 0), 30));
        // Pauses of 0 or 1 ms are returned without a random draw.
        if (!jitter || delay <= 1) {
            return delay;
        }
        // For initial 100, max 1000 and attempt 3 the shift gives 400, then a value from 200 to
        // 400 inclusive is drawn.
        return ThreadLocalRandom.current().nextLong(delay / 2, delay + 1);
    }
}
