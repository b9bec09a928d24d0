package net.mimefen.utils.retry;

import org.jetbrains.annotations.NotNull;

/**
 * How often an operation is tried and how long to pause between the tries.
 *
 * @param attempts number of tries in total; values below 1 count as 1
 * @param delay    pause between two tries
 */
public record RetryConfig(int attempts, @NotNull RetryDelay delay) {
}
