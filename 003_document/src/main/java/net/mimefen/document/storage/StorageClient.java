package net.mimefen.document.storage;

/**
 * A client that a storage holds to reach its backend.
 *
 * @param <T> type of the underlying client
 */
public interface StorageClient<T> {

    /**
     * Tells the client that the storage shuts down: periodic work stops, the client itself stays
     * usable for the storage's own cleanup.
     */
    void signalShutdown();

    /**
     * @return true if the backend was last seen down
     */
    boolean isDown();
}
