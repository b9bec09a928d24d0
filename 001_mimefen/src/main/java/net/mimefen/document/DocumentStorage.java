package net.mimefen.document;

import java.util.List;

import net.mimefen.document.property.DocumentProperty;
import net.mimefen.id.SessionId;
import net.mimefen.result.ResultException;

import org.jetbrains.annotations.NotNull;

/**
 * Document storage interface.
 */
public interface DocumentStorage {

    /**
     * Shutdown storage handler.
     *
     * @param isClusterMode True if a cluster is used.
     */
    void shutdown(boolean isClusterMode);

    /**
     * Switches the active history of a document.
     *
     * @param documentKey DocumentId with new history id.
     *
     * @return The requested document information.
     *
     * @throws ResultException Thrown if history not found.
     */
    @NotNull
    DocumentInfo switchActiveHistory(@NotNull DocumentKey documentKey) throws ResultException;

    /**
     * @param documentKey The Document id.
     *
     * @return The document information.
     *
     * @throws ResultException Thrown if not existing.
     */
    @NotNull
    DocumentInfo fetchDocument(@NotNull DocumentKey documentKey) throws ResultException;

    /**
     * @param sessionId Session ID.
     * @param includeHistory Whether all history entries are included.
     *
     * @return A list of document information.
     *
     * @throws ResultException Thrown if the id is not existing.
     */
    @NotNull
    List<DocumentInfo> fetchDocuments(@NotNull SessionId sessionId, boolean includeHistory) throws ResultException;

    /**
     * @param documentKey The document id.
     *
     * @return All parents that are available.
     */
    @NotNull
    List<DocumentInfo> fetchParentDocuments(@NotNull DocumentKey documentKey);

    /**
     * @param sessionId Session ID.
     *
     * @return The removed documents.
     *
     * @throws ResultException Thrown if the id is not existing.
     */
    @NotNull
    List<DocumentInfo> removeSession(@NotNull SessionId sessionId) throws ResultException;

    /**
     * @return The removed documents.
     */
    @NotNull
    List<DocumentInfo> removeOrphanedDocuments();

    /**
     * @param documentKey The document id.
     *
     * @return The removed documents.
     *
     * @throws ResultException Thrown if not existing.
     */
    @NotNull
    List<DocumentInfo> removeDocument(@NotNull DocumentKey documentKey) throws ResultException;

    /**
     * @param documentKey    Target document with session id.
     * @param parentDocument The origin information.
     *
     * @return The new document information.
     *
     * @throws ResultException Thrown if not existing.
     */
    @NotNull
    DocumentInfo createResponseDocument(@NotNull DocumentKey documentKey, @NotNull DocumentInfo parentDocument) throws ResultException;

    /**
     * @param sessionId Target sessionId.
     * @param useHistory Whether the document keeps a history.
     *
     * @return The new document information.
     *
     * @throws ResultException Thrown if not existing.
     */
    @NotNull DocumentInfo createDocument(@NotNull final SessionId sessionId, final boolean useHistory) throws ResultException;

    /**
     * @param documentKey The full id.
     *
     * @return The history entries of the document.
     *
     * @throws ResultException Thrown if not existing.
     */
    @NotNull
    List<DocumentHistoryEntry> fetchHistory(@NotNull DocumentKey documentKey) throws ResultException;

    /**
     * @param documentKey The full id.
     *
     * @return The requested history.
     *
     * @throws ResultException Thrown if not existing.
     */
    @NotNull DocumentHistoryEntry fetchHistoryEntry(@NotNull final DocumentKey documentKey)
            throws ResultException;

    /**
     * @param documentKey      The full id.
     * @param documentProperty The document property.
     *
     * @return The updated document information.
     *
     * @throws ResultException Thrown if not existing.
     */
    @NotNull
    DocumentInfo updateDocument(@NotNull DocumentKey documentKey, @NotNull List<DocumentProperty<?>> documentProperty) throws ResultException;

    /**
     * Force cache synchronization only if you know what you are doing.
     *
     * @param documentKey  Target document with session id.
     * @param documentInfo The information that should replace.
     */
    void updateCache(@NotNull DocumentKey documentKey, @NotNull DocumentInfo documentInfo);

    /**
     * @return Current count of managed documents.
     */
    int getDocumentCount();

    /**
     * Internal document storage operation mode. "MAIN" means the storage contains last
     * "saved" document, "REVISION" means "unsaved" revision document
     */
    enum Mode {

        /**
         * Document in storage is actual, main version of a document
         */
        MAIN,

        /**
         * Document in storage is revision of a document that has not been saved yet
         */
        REVISION

    }

}
