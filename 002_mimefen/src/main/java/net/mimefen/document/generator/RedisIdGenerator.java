/*
 * Issues document ids and tracks their revision history in a Redis map cache named after the
 * namespace, so every process sharing it sees the same counts. generateId takes a unique string
 * from the chosen RedisId strategy and records a fresh history state for it. The other methods
 * find that state by document id under a per-key Redis lock, then read it or change it and write
 * it back. An id that was never generated or was already removed fails with an invalid document id
 * error. shutdown closes the strategy and deletes the whole map.
 */
package net.mimefen.document.generator;

import java.util.Map;

import net.mimefen.id.SessionId;
import net.mimefen.result.Error;
import net.mimefen.result.Result;
import net.mimefen.result.ResultException;
import net.mimefen.ws.rest.document.id.DocumentId;
import net.mimefen.ws.rest.document.id.HistoryId;
import net.mimefen.ws.rest.document.id.RefDocumentId;

import org.jetbrains.annotations.NotNull;
import org.redisson.api.RLock;
import org.redisson.api.RMapCache;
import org.redisson.api.RedissonClient;

/**
 * Redis id generator implementation.
 */
public class RedisIdGenerator extends AbstractIdGenerator {

    private final RMapCache<String, RedisHistoryState> historyStates;

    private final RedisId redisId;

    public RedisIdGenerator(@NotNull final IdType idType, @NotNull final RedissonClient redissonClient, @NotNull final String namespace) {
        // Any type other than SNOWFLAKE selects the Redisson-backed generator, which needs the
        // client and the namespace.
        this.redisId = idType.equals(IdType.SNOWFLAKE) ? new SnowFlakeRedisId() : new UUIDRedisId(redissonClient, namespace);
        this.historyStates = redissonClient.getMapCache(namespace + "_DocumentsId");
    }

    @Override
    @NotNull
    public String generateId(@NotNull final SessionId sessionId) {
        // No lock is taken because the id has just been generated, and its state starts at
        // revision 1 with revision 1 active.
        final String uniqueId = redisId.generateId(sessionId);

        //Hold revision count
        this.historyStates.put(uniqueId, new RedisHistoryState(sessionId));
        return uniqueId;
    }

    @Override
    public DocumentId generateRevision(@NotNull final DocumentId documentId) throws ResultException {
        final String id = documentId.getId();
        // The lock is per document id and held in Redis, so revisions of one document are created
        // one at a time across processes while other documents proceed.
        final RLock keyLock = this.historyStates.getLock(id);
        keyLock.lock();
        try {
            final RedisHistoryState historyState = this.historyStates.get(documentId.getId());
            if (historyState == null) {
                throw new ResultException(Result.build(Error.WEBSERVICE_INVALID_DOCUMENT_ID));
            }
            historyState.increment();
            // The changed state is written back with put so the stored entry holds the new maximum
            // and active revision; for example, maximum 3 becomes 4 and the returned id carries
            // history 4.
            this.historyStates.put(id, historyState);
            return RefDocumentId.create(documentId.getId(), historyState.getMaximum());
        } finally {
            keyLock.unlock();
        }
    }

    @Override
    public void removeId(@NotNull final DocumentId documentId) throws ResultException {
        final String id = documentId.getId();
        final RLock keyLock = this.historyStates.getLock(id);
        keyLock.lock();
        try {
            // remove returns the previous value, so null means the id is unknown or was already
            // removed.
            final RedisHistoryState redisHistoryState = this.historyStates.remove(documentId.getId());
            if (redisHistoryState == null) {
                throw new ResultException(Result.build(Error.WEBSERVICE_INVALID_DOCUMENT_ID));
            }
        } finally {
            keyLock.unlock();
        }
    }

    @Override
    public void removeId(@NotNull final SessionId sessionId) throws ResultException {
        // Scans every entry in the map and removes those owned by the session; an error on one
        // entry ends the scan, and entries removed before it stay removed.
        for (final Map.Entry<String, RedisHistoryState> historyStateEntry : this.historyStates.entrySet()) {
            if (historyStateEntry.getValue().getSessionId().equals(sessionId)) {
                this.removeId(RefDocumentId.parse(historyStateEntry.getKey()));
            }
        }
    }

    @Override
    public int getMaxRevision(@NotNull final DocumentId documentId) throws ResultException {
        final String id = documentId.getId();
        final RLock keyLock = this.historyStates.getLock(id);
        keyLock.lock();
        try {
            final HistoryState historyState = this.historyStates.get(documentId.getId());
            if (historyState == null) {
                throw new ResultException(Result.build(Error.WEBSERVICE_INVALID_DOCUMENT_ID));
            }
            return historyState.getMaximum();
        } finally {
            keyLock.unlock();
        }
    }

    @Override
    public HistoryId getActiveRevision(@NotNull final DocumentId documentId) throws ResultException {
        final String id = documentId.getId();
        final RLock keyLock = this.historyStates.getLock(id);
        keyLock.lock();
        try {
            final HistoryState historyState = this.historyStates.get(documentId.getId());
            if (historyState == null) {
                throw new ResultException(Result.build(Error.WEBSERVICE_INVALID_DOCUMENT_ID));
            }
            return historyState.getActive();
        } finally {
            keyLock.unlock();
        }
    }

    @Override
    public void changeActiveRevision(@NotNull final DocumentId documentId) throws ResultException {
        final String id = documentId.getId();
        final RLock keyLock = this.historyStates.getLock(id);
        keyLock.lock();
        try {
            final RedisHistoryState historyState = this.historyStates.get(documentId.getId());
            if (historyState == null) {
                throw new ResultException(Result.build(Error.WEBSERVICE_INVALID_DOCUMENT_ID));
            }
            // The active revision becomes the history number carried by the given id, so an id
            // with history 2 makes revision 2 active.
            historyState.setActive(documentId.getHistoryId().getId());
            this.historyStates.put(documentId.getId(), historyState);
        } finally {
            keyLock.unlock();
        }
    }

    /**
     * @see IdGenerator#shutdown()
     */
    @Override
    public void shutdown() {
        // Deleting the map removes revision state for every document in the namespace, for all
        // processes that share it.
        this.redisId.shutdown();
        if (this.historyStates != null) {
            this.historyStates.delete();
        }
    }
}
