/*
 * Coordinates a document storage, which answers record, history and cache calls, with a file
 * storage that holds the bytes under each record's storage id. Reads resolve the record through
 * fetchDocument first and only then ask the file storage for content. Writes create the record,
 * write the file, then refresh the cache. Removals drop records first and then delete their
 * collected storage ids in one call. Most methods catch a ResultException, log it at debug level
 * and rethrow it unchanged; any other exception passes through unlogged.
 */
package net.mimefen.document.manager;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import net.mimefen.document.DocumentHistoryEntry;
import net.mimefen.document.DocumentInfo;
import net.mimefen.document.DocumentKey;
import net.mimefen.document.DocumentStorage;
import net.mimefen.document.data.InputStreamDocumentData;
import net.mimefen.document.data.StreamingOutputDocumentData;
import net.mimefen.document.property.DocumentProperty;
import net.mimefen.document.storage.FileStorage;
import net.mimefen.document.storage.StorageId;
import net.mimefen.document.streaming.BaseStreamingOutput;
import net.mimefen.id.SessionId;
import net.mimefen.result.ResultException;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generic storage types let subclasses reach their concrete storage methods without casts.
 */
public abstract class AbstractDocumentManager<T_STORAGE extends FileStorage,
		T_HANDLER extends DocumentStorage>
		implements DocumentManager {
	/**
	 * Static and named after this class, so every subclass logs under this one logger.
	 */
	protected static final Logger LOGGER = LoggerFactory.getLogger(AbstractDocumentManager.class);
	protected final T_HANDLER documentStorage;
	protected final T_STORAGE fileStorage;

	/**
	 * constructor
	 *
	 * @param fileStorage    The file storage
	 * @param documentStorage The document storage
	 */
	public AbstractDocumentManager(@NotNull T_STORAGE fileStorage,
								   @NotNull T_HANDLER documentStorage) {
		this.fileStorage = fileStorage;
		this.documentStorage = documentStorage;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see net.mimefen.document.manager.DocumentManager#switchActiveHistory(net.mimefen.document.DocumentKey)
	 */
	@Override
    public @NotNull DocumentInfo switchActiveHistory(@NotNull DocumentKey documentKey)
            throws ResultException {
		try {
			return documentStorage.switchActiveHistory(documentKey);
		} catch (ResultException ex) {
			// The guard skips logging when debug is off; the empty message still records the
			// exception with its stack trace.
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("", ex);
			}
			throw ex;
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see net.mimefen.document.manager.DocumentManager#fetchDocument(net.mimefen.document.DocumentKey)
	 */
	@Override
    public @NotNull DocumentInfo fetchDocument(@NotNull DocumentKey documentKey)
            throws ResultException {
		try {
			return documentStorage.fetchDocument(documentKey);
		} catch (ResultException ex) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("", ex);
			}
			throw ex;
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see net.mimefen.document.manager.DocumentManager#fetchDocuments(net.mimefen.id.SessionId, boolean)
	 */
	@Override
	public @NotNull List<DocumentInfo> fetchDocuments(@NotNull SessionId sessionId,
                                                      boolean includeHistory) throws
            ResultException {
		try {
			return documentStorage.fetchDocuments(sessionId, includeHistory);
		} catch (ResultException ex) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("", ex);
			}
			throw ex;
		}
	}

    /*
	 * (non-Javadoc)
     *
	 * @see net.mimefen.document.manager.DocumentManager#fetchParentDocuments(net.mimefen.document.DocumentKey)
     */
	@Override
	public @NotNull List<DocumentInfo> fetchParentDocuments(@NotNull DocumentKey documentKey)
			throws ResultException {
		// Unlike the other lookups, exceptions here pass straight through without debug logging.
		return documentStorage.fetchParentDocuments(documentKey);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see net.mimefen.document.manager.DocumentManager#retrieveStreamingOutput(net.mimefen.document.DocumentKey)
	 */
	@Override
	public @NotNull StreamingOutputDocumentData retrieveStreamingOutput(@NotNull
																				DocumentKey documentKey)
			throws ResultException {
		try {
			// A missing document fails here with a ResultException, before any file is touched.
			DocumentInfo documentInfo = fetchDocument(documentKey);
			BaseStreamingOutput streamingOutput = fileStorage.retrieve(documentInfo.getStorageId());
			// The stream receives the record before it is returned, and the same record is wrapped
			// alongside it in the result.
			streamingOutput.update(documentInfo);
			return StreamingOutputDocumentData.create(streamingOutput, documentInfo);
		} catch (ResultException ex) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("", ex);
			}
			throw ex;
		}
	}

	@Override
    public @NotNull
    InputStreamDocumentData retrieveInputStream(@NotNull DocumentKey documentKey)
            throws ResultException {
		try {
			DocumentInfo documentInfo = fetchDocument(documentKey);
			// The file is located through the storage id of the record fetched just above, so
			// content and metadata refer to the same revision.
			return InputStreamDocumentData.create(fileStorage.retrieveFile(documentInfo
					.getStorageId()), documentInfo);
		} catch (ResultException ex) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("", ex);
			}
			throw ex;
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see net.mimefen.document.manager.DocumentManager#fetchDocument(net.mimefen.document.DocumentKey,
	 * java.io.OutputStream)
	 */
	@Override
    public @NotNull DocumentInfo fetchDocument(@NotNull DocumentKey documentKey,
            @NotNull OutputStream outputStream) throws ResultException {
		try {
			DocumentInfo documentInfo = fetchDocument(documentKey);
			// The record is returned only after the file storage has written into the caller's
			// stream, so a failed write yields no record.
			fileStorage.retrieve(documentInfo.getStorageId(), outputStream);
			return documentInfo;
		} catch (ResultException ex) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("", ex);
			}
			throw ex;
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see net.mimefen.document.manager.DocumentManager#storeDocument(net.mimefen.id.SessionId,
	 * java.io.InputStream, java.lang.String, boolean)
	 */
	@Override
	public @NotNull DocumentInfo storeDocument(@NotNull SessionId sessionId, @NotNull InputStream inputStream, @NotNull String fileName, boolean useHistory) throws ResultException {
		try {
			// store catches, logs and rethrows on its own, so one failure produces two debug
			// entries.
			return store(sessionId, useHistory, inputStream, fileName);
		} catch (ResultException ex) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("", ex);
			}
			throw ex;
		}
	}

	@Override
	public @NotNull DocumentInfo storeResponseDocument(@NotNull DocumentKey documentKey,
													   @NotNull InputStream inputStream,
													   @NotNull String fileName)
			throws ResultException {
		try {
			// The parent is fetched first, which checks that the key exists before a response
			// record is created.
			DocumentInfo parentDocumentInfo = fetchDocument(documentKey);
			DocumentInfo responseDocumentInfo = documentStorage
					.createResponseDocument(documentKey, parentDocumentInfo);
			// The response record's history flag decides where content goes: with history it is
			// stored as a new file for the session; without history the parent's stored file is
			// updated with the new content.
			if (responseDocumentInfo.isUseHistory()) {
				fileStorage.create(documentKey.getSessionId(), responseDocumentInfo, inputStream
						, fileName);
			} else {
				fileStorage.update(parentDocumentInfo.getStorageId(), responseDocumentInfo,
						inputStream, fileName);
			}
			// The cache key combines the incoming session with the response record's document, so
			// the entry is filed under the response, not under the parent.
			documentStorage.updateCache(DocumentKey.create(documentKey.getSessionId(),
							responseDocumentInfo.getDocument()),
					responseDocumentInfo);
			return responseDocumentInfo;
		} catch (ResultException ex) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("", ex);
			}
			throw ex;
		}
	}

	/**
	 * The record comes first because the file storage needs it to place the content; the cache is
	 * refreshed only after the write succeeds, so a failed write never reaches updateCache.
	 */
	@NotNull
	private DocumentInfo store(@NotNull SessionId sessionId, boolean useHistory,
							   @NotNull InputStream inputStream, @NotNull String fileName) throws ResultException {
		try {
			DocumentInfo documentInfo = documentStorage.createDocument(sessionId, useHistory);
			fileStorage.create(sessionId, documentInfo, inputStream, fileName);
			documentStorage.updateCache(DocumentKey.create(sessionId, documentInfo.getDocument()),
					documentInfo);
			return documentInfo;
		} catch (ResultException ex) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("", ex);
			}
			throw ex;
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see net.mimefen.document.manager.DocumentManager#removeDocument(net.mimefen.document.DocumentKey)
	 */
	@Override
	public void removeDocument(@NotNull DocumentKey documentKey) throws ResultException {
		try {
			// The document storage returns the records it dropped; their storage ids are gathered
			// so that every file goes in a single removeAll call.
			List<DocumentInfo> documentInfoList = documentStorage.removeDocument(documentKey);
			List<StorageId> storageIdList = new ArrayList<>();
			for (DocumentInfo documentInfo : documentInfoList) {
				storageIdList.add(documentInfo.getStorageId());
			}
			// Files are deleted only after the records are gone; if record removal throws, no file
			// is touched.
			fileStorage.removeAll(storageIdList);
		} catch (ResultException ex) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("", ex);
			}
			throw ex;
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see net.mimefen.document.manager.DocumentManager#removeSession(net.mimefen.id.SessionId)
	 */
	@Override
	public List<DocumentInfo> removeSession(@NotNull SessionId sessionId) throws ResultException {
		try {
			List<DocumentInfo> documentInfoList = documentStorage.removeSession(sessionId);

			List<StorageId> storageIdList = new ArrayList<>();
			for (DocumentInfo documentInfo : documentInfoList) {
				storageIdList.add(documentInfo.getStorageId());
			}
			fileStorage.removeAll(storageIdList);

			// The removed records are returned so callers can see what the session held.
			return documentInfoList;
		} catch (ResultException ex) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("", ex);
			}
			throw ex;
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * net.mimefen.document.manager.DocumentManager#fetchHistory(net.mimefen.document.DocumentKey)
	 */
	@Override
	public @NotNull List<DocumentHistoryEntry> fetchHistory(@NotNull DocumentKey documentKey) throws ResultException {
		try {
			return documentStorage.fetchHistory(documentKey);
		} catch (ResultException ex) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("", ex);
			}

			throw ex;
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see net.mimefen.document.manager.DocumentManager#fetchHistoryEntry(net.mimefen.document.DocumentKey)
	 */
	@Override
	public @NotNull DocumentHistoryEntry fetchHistoryEntry(@NotNull DocumentKey documentKey) throws ResultException {
		try {
			return documentStorage.fetchHistoryEntry(documentKey);
		} catch (ResultException ex) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("", ex);
			}

			throw ex;
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * net.mimefen.document.manager.DocumentManager#updateDocument(net.mimefen.document.DocumentKey,
	 * java.util.List)
	 */
	@Override
	public @NotNull DocumentInfo updateDocument(@NotNull DocumentKey documentKey,
            @NotNull List<DocumentProperty<?>> documentProperties) throws ResultException {
		try {
			// Only record properties change; the file storage is not called.
			return documentStorage.updateDocument(documentKey, documentProperties);
		} catch (ResultException ex) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("", ex);
			}

			throw ex;
		}
	}

	/* (non-Javadoc)
	 * @see net.mimefen.document.manager.DocumentManager#shutdown(boolean)
	 */
	@Override
	public void shutdown(boolean isClusterMode) {
		// The finally block logs completion even if a storage throws, but a failure in document
		// storage shutdown skips file storage shutdown.
		try {
			LOGGER.info("Document manager: Shutdown initiated");

			LOGGER.info("Document manager: Document storage shutdown initiated");
			// Document storage is stopped before file storage.
			documentStorage.shutdown(isClusterMode);

			LOGGER.info("Document manager: File storage shutdown initiated");
			fileStorage.shutdown(isClusterMode);
		} finally {
			LOGGER.info("Document manager: Shutdown finished");
		}
	}

}
