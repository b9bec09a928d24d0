/*
 * Keeps document metadata in a Redis map cache keyed by session and document id, shared by every
 * process using the same namespace and guarded by a Redis read-write lock. Updates normalize the
 * key before writing. Orphan lookups read from a removal listener, which exists only when the file
 * storage keeps a local cache. Shutdown deletes the shared map unless in cluster mode, and always
 * closes the Redis client it was given.
 */
package net.mimefen.document;

import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.util.ArrayList;
import java.util.List;

import net.mimefen.document.client.RedisClient;
import net.mimefen.document.generator.IdGenerator;
import net.mimefen.document.listener.RedisDocumentRemovedListener;
import net.mimefen.document.storage.FileStorage;
import net.mimefen.ws.rest.document.id.DocumentId;
import net.mimefen.ws.rest.document.id.RefDocumentId;

import org.jetbrains.annotations.NotNull;
import org.redisson.api.RMapCache;
import org.redisson.codec.TypedJsonJacksonCodec;

/**
 * Redis document storage
 */
public class RedisDocumentStorage extends AbstractDocumentStorage<IdGenerator, FileStorage, RMapCache<DocumentKey, DocumentInfo>> {

    private final RedisClient redisClient;

    private int removedListenerId;

    private RedisDocumentRemovedListener redisDocumentRemovedListener;

    /**
     * Constructor
     *
     * @param redisClient Redis client
     * @param idGenerator id generator
     * @param storage     document storage
     * @param namespace   namespace
     */
    public RedisDocumentStorage(@NotNull RedisClient redisClient, @NotNull final IdGenerator idGenerator, @NotNull final FileStorage storage, @NotNull final String namespace) {
        super(idGenerator, storage);
        this.redisClient = redisClient;

        // DocumentKey and DocumentInfo are stored as typed JSON, and the Java time module lets
        // Jackson write the java.time values they hold.
        final TypedJsonJacksonCodec codec = new TypedJsonJacksonCodec(DocumentKey.class, DocumentInfo.class);
        codec.getObjectMapper().registerModule(new JavaTimeModule());

        this.documents = this.redisClient.getRedissonClient().getMapCache(namespace + "_Documents", codec);
        // The removal listener is registered only when the file storage has a local cache, and its
        // id is kept so shutdown can unregister it.
        if (this.storage.hasLocalCache()) {
            this.redisDocumentRemovedListener = new RedisDocumentRemovedListener();
            this.removedListenerId = this.documents.addListener(redisDocumentRemovedListener);
        }
        // The lock lives in Redis under the namespace, so writers in different processes exclude
        // each other, not just threads in this one.
        this.lock = this.redisClient.getRedissonClient().getReadWriteLock(namespace + "_DocumentsLock");
        this.useLock = true;
    }

    @Override
    public void updateCache(@NotNull final DocumentKey key, @NotNull final DocumentInfo document) {
        if (useLock) {
            lock.writeLock().lock();
        }
        try {
            // Revision 1 is stored under the bare id and later revisions under the full id, so the
            // first revision is keyed exactly like the plain document id.
            final DocumentId documentId = RefDocumentId.parse(key.getDocumentId().getHistoryId().getId() == 1 ? key.getDocumentId().getId() : key.getDocumentId().getFullId());
            this.documents.put(DocumentKey.create(key.getSessionId(), documentId), document);
        } finally {
            if (useLock) {
                lock.writeLock().unlock();
            }
        }
    }

    @Override
    @NotNull
    public List<DocumentInfo> removeOrphanedDocuments() {
        // Without a listener there is nothing to report, so an empty list is returned.
        if (redisDocumentRemovedListener == null) {
            return new ArrayList<>();
        }
        return this.redisDocumentRemovedListener.getRemoteDocuments();
    }


    @Override
    public void shutdown(final boolean isClusterMode) {
        try {
            // In cluster mode the id generator and shared map are left as they are, and only this
            // node's Redis client is closed.
            if (!isClusterMode) {
                if (this.idGenerator != null) {
                    this.idGenerator.shutdown();
                }
                if (useLock) {
                    lock.writeLock().lock();
                }
                try {
                    if (this.redisDocumentRemovedListener != null) {
                        this.documents.removeListener(removedListenerId);
                    }
                    // Deleting removes the map from Redis for every process using this namespace,
                    // which is why it runs under the write lock.
                    this.documents.delete();
                } finally {
                    if (useLock) {
                        lock.writeLock().unlock();
                    }
                }
            }
        } finally {
            // This is in the outer finally so the connection is released even if stopping the
            // generator or deleting the map throws.
            if (this.redisClient != null) {
                this.redisClient.shutdown();
            }
        }
    }

}
