package net.mimefen.document.storage;

/**
 * A storage client whose data lives in memory of this process.
 *
 * @param <T> type of the underlying client
 * @param <M> type of the map holding the data
 */
public interface InMemoryStorageClient<T, M> extends StorageClient<T> {
}
