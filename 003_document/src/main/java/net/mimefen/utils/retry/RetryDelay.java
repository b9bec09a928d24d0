package net.mimefen.utils.retry;

/**
 * Decides how long to wait before the next try of a failed operation.
 */
public interface RetryDelay {

    /**
     * @param attempt number of the try that just failed, starting at 1
     * @return pause in milliseconds before the next try
     */
    long getDelay(int attempt);
}
