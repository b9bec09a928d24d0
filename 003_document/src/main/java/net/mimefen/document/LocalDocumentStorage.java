/*
 * Keeps document records for one process in a concurrent map keyed by document key, taking ids
 * from the given generator and handing file content to the given file storage. The constructor
 * installs a read-write lock and turns locking on. As a result, shutdown stops the id generator
 * first and then clears the map under the write lock. The client is always null, and the health
 * probe reports up whatever check it receives.
 */
package net.mimefen.document;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import net.mimefen.document.generator.IdGenerator;
import net.mimefen.document.storage.FileStorage;
import net.mimefen.document.storage.InMemoryStorageClient;
import net.mimefen.provider.StorageProviderCheck;
import net.mimefen.server.status.HealthStatus;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LocalDocumentStorage extends AbstractDocumentStorage<IdGenerator, FileStorage, ConcurrentHashMap<DocumentKey, DocumentInfo>> {

    /**
     * Constructor
     *
     * @param idGenerator to be used to produce the next id
     * @param fileStorage responsible for storing files
     */
    public LocalDocumentStorage(@NotNull IdGenerator idGenerator, @NotNull FileStorage fileStorage) {
        super(idGenerator, fileStorage);
        // The lock and map are created here and locking is enabled, so the clear in shutdown waits
        // for any thread holding the lock.
        this.lock = new ReentrantReadWriteLock();
        this.documents = new ConcurrentHashMap<>();
        this.useLock = true;
    }

    @Override
    public void shutdown(boolean isClusterMode) {
        // The generator is stopped before the records are dropped.
        if (this.idGenerator != null) {
            idGenerator.shutdown();
        }

        if (useLock) {
            lock.writeLock().lock();
        }
        try {
            this.documents.clear();
        } finally {
            if (useLock) {
                lock.writeLock().unlock();
            }
        }
    }

    public @NotNull String getProviderName() {
        return "LOCAL";
    }

    public @Nullable InMemoryStorageClient<?, ?> getClient() {
        return null;
    }

    /**
     * No check is performed, so callers always see this storage as healthy.
     */
    public @NotNull HealthStatus probe(@NotNull StorageProviderCheck storageProviderCheck) {
        return HealthStatus.createUp();
    }
}
