/*
 * Keeps sessions in memory: a ConcurrentHashMap holds them and LocalSessionIdGenerator supplies
 * random ids that are checked against that map.
 */
package net.mimefen.session.storage;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import net.mimefen.id.SessionId;
import net.mimefen.session.IntfSessionData;
import net.mimefen.session.generator.LocalSessionIdGenerator;
import net.mimefen.session.generator.SessionIdGenerator;

import org.jetbrains.annotations.NotNull;

/**
 * Default class for local session management.
 */
public class LocalSessionStorage extends AbstractSessionStorage<ConcurrentHashMap<SessionId, IntfSessionData>> {

    /**
     * Create a new local session storage.
     */
    public LocalSessionStorage() {
        // Set here because the base constructor has already finished; with useLock false, shutdown
        // runs without taking the write lock.
        lock = new ReentrantReadWriteLock();
        sessions = new ConcurrentHashMap<>();
        useLock = false;
    }

    @Override
    protected @NotNull SessionIdGenerator provideIdGeneratorInstance() {
        return new LocalSessionIdGenerator();
    }

    @Override
    public void shutdown(boolean isClusterMode) {
        if (useLock) {
            lock.writeLock().lock();
        }
        try {
            for (Map.Entry<SessionId, IntfSessionData> entry : sessions.entrySet()) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Session manager: Ending session: {}", entry.getValue().getSessionId());
                }
            }

            // Only expired or terminated sessions are drained; sessions that are still valid are
            // logged above but stay in the map.
            processExpiration();
        } finally {
            if (useLock) {
                lock.writeLock().unlock();
            }
        }
    }

}
