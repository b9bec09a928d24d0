package net.mimefen.document.manager;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import net.mimefen.document.DocumentHistoryEntry;
import net.mimefen.document.DocumentInfo;
import net.mimefen.document.DocumentKey;
import net.mimefen.document.data.InputStreamDocumentData;
import net.mimefen.document.data.StreamingOutputDocumentData;
import net.mimefen.document.property.DocumentProperty;
import net.mimefen.id.SessionId;
import net.mimefen.result.ResultException;

import org.jetbrains.annotations.NotNull;

/**
 * Operations on documents that belong to a session. Single documents are addressed by a
 * DocumentKey that combines the session id and the document id, while session-wide operations take
 * the SessionId alone. Every failure, such as an unknown document, session or revision, is
 * reported as a ResultException. Documents stored with history keep earlier revisions, and one
 * revision is active.
 */
public interface DocumentManager {

    /**
	 * Switches active revision of a document.
     *
	 * @return Document the affected document
     * @throws ResultException if document does not exist
     */
    @NotNull DocumentInfo switchActiveHistory(@NotNull DocumentKey documentKey)
            throws ResultException;

    /**
	 * Fetch a document.
     *
	 * @param documentKey the document key reference
	 * @return Document the requested document
	 * @throws ResultException if document does not exist
	 */
	@NotNull
	DocumentInfo fetchDocument(@NotNull DocumentKey documentKey) throws ResultException;

	/**
     * Fetch documents allocated to the given session.
     *
	 * @param sessionId the session reference
	 * @return List&lt;Document&gt; of documents
	 * @throws ResultException in case of errors
	 */
	@NotNull
	List<DocumentInfo> fetchDocuments(@NotNull SessionId sessionId, boolean includeHistory)
			throws ResultException;

    /**
	 * Fetches all parents of a document. The document that is transferred as key is not included
	 * in the result.
	 *
	 * @param documentKey the document key reference
	 * @return List&lt;Document&gt; of documents
	 * @throws ResultException in case of errors
     */
	@NotNull
	List<DocumentInfo> fetchParentDocuments(@NotNull DocumentKey documentKey) throws ResultException;

	/**
     * Fetch a document.
     * <p>
	 * The retrieved file is streamed to output stream.
     *
	 * @param documentKey  the document key reference
     * @param outputStream where the stored document is streamed to
	 * @return Document the requested document
	 * @throws ResultException in case of errors
     */
    @NotNull DocumentInfo fetchDocument(@NotNull DocumentKey documentKey,
            @NotNull OutputStream outputStream) throws ResultException;

	/**
     * Stores a document and returns the new document.
     * <p>
	 * The source file is the given input stream.
     *
	 * @param sessionId   the session identifier
	 * @param inputStream the input stream of the new document
	 * @param fileName    given file name
     * @param useHistory  marker indicating that history mechanism should be used
	 * @return Document the stored document
	 * @throws ResultException in case of errors
     */
	@NotNull
	DocumentInfo storeDocument(@NotNull SessionId sessionId, @NotNull InputStream inputStream,
							   @NotNull String fileName, boolean useHistory) throws ResultException;

	/**
	 * Stores the result of processing the document identified by the key and returns the metadata
	 * of the resulting response document. The response inherits its context from that source
	 * document. If the source uses history, the response is kept as a separate entry with its own
	 * stored file. Otherwise the source's stored content is replaced in place. The response is
	 * cached under its own key, so it can be fetched by that key afterwards. Throws a
	 * ResultException if the source document cannot be found or the content cannot be written.
	 */
	@NotNull DocumentInfo storeResponseDocument(@NotNull DocumentKey documentKey, @NotNull
			InputStream inputStream, @NotNull String fileName) throws ResultException;

	/**
	 * Deletes a document.
	 *
	 * @param documentKey the document key reference
	 * @throws ResultException in case of errors
	 */
	void removeDocument(@NotNull DocumentKey documentKey) throws ResultException;

    /**
     * Deletes all documents of a session.
     *
     * @param sessionId the session identifier
	 * @return List&lt;Document&gt; the documents that were removed
     * @throws ResultException in case of errors
     */
	List<DocumentInfo> removeSession(@NotNull SessionId sessionId) throws ResultException;


    /**
     * Fetches the stream reference of a document.
     *
     * @param documentKey the document key reference
     * @return StreamingOutputDocumentData the requested document result entity
     * @throws ResultException in case of errors
     */
    @NotNull StreamingOutputDocumentData retrieveStreamingOutput(@NotNull DocumentKey documentKey)
            throws ResultException;

    /**
     * Fetches an inputstream reference of a document.
     *
     * @param documentKey the document key reference
     * @return InputStreamDocumentData the requested document result entity
     * @throws ResultException in case of errors
     */
    InputStreamDocumentData retrieveInputStream(@NotNull DocumentKey documentKey) throws
            ResultException;

	/**
	 * Fetch the history of a document.
	 *
	 * @param documentKey the document key reference
	 * @return List&lt;DocumentHistoryEntry&gt; the history entries of the document
	 * @throws ResultException if document does not exist
	 */
	@NotNull
	List<DocumentHistoryEntry> fetchHistory(@NotNull DocumentKey documentKey)
			throws ResultException;

	/**
	 * Fetch a document info entry for history.
	 *
	 * @param documentKey the document key reference
	 * @return DocumentHistoryEntry the requested history entry
	 * @throws ResultException if document does not exist
	 */
	@NotNull DocumentHistoryEntry fetchHistoryEntry(@NotNull DocumentKey documentKey)
			throws ResultException;

    /**
     * Updates a document.
     *
     * @param documentKey the document key reference
     * @param documentProperties the entities to fill the document with
     * @return Document the requested document
     * @throws ResultException in case of errors
     */
    @NotNull DocumentInfo updateDocument(
            @NotNull DocumentKey documentKey, @NotNull List<DocumentProperty<?>> documentProperties)
            throws ResultException;

	/**
	 * Shutdown document manager
	 *
	 * @param isClusterMode true if mode is in cluster mode
	 */
	void shutdown(boolean isClusterMode);

}
