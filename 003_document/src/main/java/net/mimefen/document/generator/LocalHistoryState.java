/*
 * Keeps a session's history counters in memory in two atomic integers, both starting at 1.
 * Increment raises the maximum and makes the new maximum active. getActive turns position 1 into
 * the default history id.
 */
package net.mimefen.document.generator;

import java.util.concurrent.atomic.AtomicInteger;

import net.mimefen.id.SessionId;
import net.mimefen.ws.rest.document.id.HistoryId;

import org.jetbrains.annotations.NotNull;

public class LocalHistoryState extends AbstractHistoryState {
    private final AtomicInteger maximum = new AtomicInteger(1);
    private final AtomicInteger active = new AtomicInteger(1);

    public LocalHistoryState(@NotNull final SessionId sessionId) {
        super(sessionId);
    }

    @Override
    public int increment() {
        final int newMaximum = maximum.incrementAndGet();
        active.set(newMaximum);
        return newMaximum;
    }

    @Override
    public int getMaximum() {
        return maximum.get();
    }

    @Override
    public void setActive(final int active) {
        this.active.set(active);
    }

    @NotNull
    @Override
    public HistoryId getActive() {
        final int id = active.get();
        // For example, after one increment active is 2 and HistoryId.build(2) is returned, while
        // setActive(1) brings back HistoryId.build().
        return id == 1 ? HistoryId.build() : HistoryId.build(id);
    }
}
