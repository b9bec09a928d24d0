/*
 * Keeps an in-memory map of document revisions, each keyed by session and revision id, and answers
 * lookups, history queries, updates and removals over it. The id generator hands out document ids
 * and revision ids, and it tracks which revision of a document is active. Lookups without a
 * revision resolve to the active one. Each read goes through search or fetchDocument under the
 * read lock, and each change to the map's key set runs under the write lock, but only when a
 * subclass turns on useLock. The map, the lock and the cache hook are left for subclasses to
 * supply.
 */
package net.mimefen.document;

import jakarta.ws.rs.core.MediaType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import net.mimefen.document.generator.IdGenerator;
import net.mimefen.document.match.AllMatch;
import net.mimefen.document.match.ParentMatch;
import net.mimefen.document.match.PartialMatch;
import net.mimefen.document.property.DocumentProperty;
import net.mimefen.document.storage.FileStorage;
import net.mimefen.id.SessionId;
import net.mimefen.password.IPasswordExtended;
import net.mimefen.result.Result;
import net.mimefen.result.ResultException;
import net.mimefen.ws.rest.document.id.DocumentId;
import net.mimefen.ws.rest.document.id.HistoryId;
import net.mimefen.ws.rest.document.id.RefDocumentId;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of the document storage
 *
 * @param <T_ID>      Any {@link IdGenerator} type with generic access
 * @param <T_STORAGE> Any {@link FileStorage} type with generic access
 * @param <T_MAP>     Any {@link ConcurrentMap} type with generic access
 */
public abstract class AbstractDocumentStorage<T_ID extends IdGenerator, T_STORAGE extends FileStorage, T_MAP extends ConcurrentMap<DocumentKey, DocumentInfo>>
    implements DocumentStorage {

  /**
   * Logs under the DocumentStorage category rather than under this class or a subclass.
   */
  protected static final Logger LOGGER = LoggerFactory.getLogger(DocumentStorage.class);
  /**
   * Holds every revision of every session; the first revision of a document sits under its bare id
   * and later ones under the id with a "-N" suffix, as fetchDocument resolves them.
   */
  protected T_MAP documents;
  protected T_ID idGenerator;
  protected T_STORAGE storage;
  /**
   * The constructor does not set this, so a subclass that sets useLock to true must also assign a
   * lock first.
   */
  protected ReadWriteLock lock;
  protected boolean useLock = false;

  /**
   * Create a new instance with a given {@link IdGenerator} and {@link FileStorage} object.
   *
   * @param idGenerator The {@link IdGenerator generator} to be used for the instance
   * @param storage     The {@link FileStorage storage} object used by the instance
   */
  public AbstractDocumentStorage(@NotNull T_ID idGenerator, @NotNull T_STORAGE storage) {
    this.idGenerator = idGenerator;
    this.storage = storage;
  }

  @Override
  public abstract void shutdown(boolean isClusterMode);

  /**
   * Keeps the entries accepted by both predicates, which callers fill with a SessionId and a match
   * object, and returns them sorted by ascending history id. Collecting happens under the read
   * lock, so the list is a snapshot.
   */
  private List<DocumentInfo> search(@NotNull Predicate<SessionId> sessionIdPredicate,
      @NotNull Predicate<Map.Entry<DocumentKey, DocumentInfo>> documentKeyPredicate) {
    if (useLock) {
      lock.readLock().lock();
    }
    try {
      return documents.entrySet()
          .stream()
          .filter(entry -> sessionIdPredicate.test(entry.getKey().getSessionId()) &&
              documentKeyPredicate.test(entry))
          .sorted(Comparator.comparingInt(entry -> entry.getValue().getHistoryId()))
          .map(Map.Entry::getValue)
          .collect(Collectors.toList());
    } finally {
      if (useLock) {
        lock.readLock().unlock();
      }
    }
  }

  @Override
  @NotNull
  public DocumentInfo switchActiveHistory(@NotNull DocumentKey documentKey) throws ResultException {
    // An unknown revision fails here, before the active one changes. The active revision is
    // switched before the final lookup, so fetchDocument resolves the newly active revision.
    fetchDocument(documentKey);
    idGenerator.changeActiveRevision(documentKey.getDocumentId());
    return fetchDocument(documentKey);
  }

  /**
   * The predicate is stateful and keeps only the first element seen for each key; a new map is
   * made per call, so each returned predicate must filter a single stream only.
   */
  private static <T> Predicate<T> distinctByKey(Function<? super T, ?> keyExtractor) {
    final Map<Object, Boolean> seen = new ConcurrentHashMap<>();
    return t -> seen.putIfAbsent(keyExtractor.apply(t), Boolean.TRUE) == null;
  }

  @Override
  @NotNull
  public List<DocumentInfo> fetchDocuments(@NotNull SessionId sessionId, boolean includeHistory)
      throws ResultException {
    List<DocumentInfo> documentInfoResults = new ArrayList<>();
    List<DocumentInfo> documentInfoListSearch = search(sessionId, new PartialMatch(null));
    // With history requested, or with nothing found, the full revision list is returned as sorted
    // by search.
    if (!documentInfoListSearch.isEmpty() && !includeHistory) {
      // Revisions that share a document id collapse to one, for example "abc", "abc-2" and "abc-3"
      // to a single "abc". Each remaining id is then looked up again through a key with the bare
      // id, so fetchDocument returns the active revision rather than the lowest one kept here. A
      // missing active revision makes the whole call throw.
      List<DocumentInfo> documentInfoListFiltered = documentInfoListSearch.stream()
          .filter(distinctByKey(p -> p.getDocument().getId()))
          .collect(Collectors.toList());
      for (DocumentInfo documentInfo : documentInfoListFiltered) {
        DocumentKey documentKey =
            DocumentKey.create(sessionId, RefDocumentId.create(documentInfo.getDocument().getId()));
        documentInfoResults.add(fetchDocument(documentKey));
      }
      return documentInfoResults;
    }
    return documentInfoListSearch;
  }

  @Override
  @NotNull
  public List<DocumentInfo> fetchParentDocuments(@NotNull DocumentKey documentKey) {
    return search(documentKey.getSessionId(), new ParentMatch(documentKey.getDocumentId()));
  }

  @Override
  @NotNull
  public DocumentInfo fetchDocument(@NotNull DocumentKey documentKey) throws ResultException {
    if (useLock) {
      lock.readLock().lock();
    }

    try {
      DocumentInfo documentInfo;

      if (documentKey.getDocumentId().hasHistoryId()) {
        // documentKey has historyId
        DocumentId documentId = RefDocumentId.parse(documentKey.getDocumentId().getHistoryId().getId() == 1 ?
            documentKey.getDocumentId().getId() : documentKey.getDocumentId().getFullId());
        documentInfo = documents.get(DocumentKey.create(documentKey.getSessionId(), documentId));

        if (documentInfo == null) {
          throw new ResultException(Result.build(net.mimefen.result.Error.WEBSERVICE_INVALID_HISTORY_ID));
        }
      } else {
        // documentKey has no historyId
        HistoryId historyId = idGenerator.getActiveRevision(documentKey.getDocumentId());
        // Appends the active revision when the generator has one, so active revision 2 of "abc"
        // gives "abc-2"; an unset revision leaves the bare "abc".
        DocumentId documentId = RefDocumentId.parse(documentKey.getDocumentId().getId() +
            (historyId.isSet() ? "-" + historyId.getId() : ""));
        documentInfo = documents.get(DocumentKey.create(documentKey.getSessionId(), documentId));

        if (documentInfo == null) {
          throw new ResultException(Result.build(net.mimefen.result.Error.WEBSERVICE_INVALID_DOCUMENT_ID));
        }
      }

      return documentInfo;
    } finally {
      if (useLock) {
        lock.readLock().unlock();
      }
    }
  }

  /**
   * Does not lock on its own; removeSession calls it while holding the write lock. search then
   * takes the read lock inside that, which the lock implementation has to allow to the thread that
   * holds the write lock.
   */
  protected List<DocumentInfo> removeSessionDocuments(@NotNull SessionId sessionId) {
    List<DocumentInfo> documentInfoList = search(sessionId, new AllMatch());
    for (DocumentInfo documentInfo : documentInfoList) {
      DocumentKey documentKey = DocumentKey.create(sessionId, documentInfo.getDocument());
      documents.remove(documentKey);
    }
    return documentInfoList;
  }

  @NotNull
  @Override
  public List<DocumentInfo> removeSession(@NotNull SessionId sessionId) throws ResultException {
    if (useLock) {
      lock.writeLock().lock();
    }

    try {
      // release id from id generator
      idGenerator.removeId(sessionId);
      return removeSessionDocuments(sessionId);
    } finally {
      if (useLock) {
        lock.writeLock().unlock();
      }
    }
  }

  @NotNull
  @Override
  public List<DocumentInfo> removeOrphanedDocuments() {
    // Removes nothing here and returns a new empty list.
    return new ArrayList<>();
  }

  @NotNull
  @Override
  public List<DocumentInfo> removeDocument(@NotNull DocumentKey documentKey)
      throws ResultException {
    if (useLock) {
      lock.writeLock().lock();
    }

    try {
      // release id from id generator
      idGenerator.removeId(documentKey.getDocumentId());
      // PartialMatch on the document id collects every revision of it, so all of them are removed
      // together and returned in history order.
      List<DocumentInfo> documentInfoList =
          search(documentKey.getSessionId(), new PartialMatch(documentKey.getDocumentId()));

      for (DocumentInfo documentInfo : documentInfoList) {
        documents.remove(DocumentKey.create(documentKey.getSessionId(), documentInfo.getDocument()));
      }

      return documentInfoList;
    } finally {
      if (useLock) {
        lock.writeLock().unlock();
      }
    }
  }

  @NotNull
  private DocumentHistoryEntry buildHistoryEntry(@NotNull DocumentInfo documentInfo,
      int activeHistoryId) {
    DocumentHistoryEntry documentHistoryEntry = new DocumentHistoryEntry();
    documentHistoryEntry.setId(documentInfo.getHistoryId());
    documentHistoryEntry.setOperation(documentInfo.getOperation());
    // Exactly one entry per call can be marked active, the one whose history id equals the active
    // revision passed in.
    documentHistoryEntry.setActive(documentInfo.getHistoryId() == activeHistoryId);
    documentHistoryEntry.setDateTime(documentInfo.getFileLastModified());
    documentHistoryEntry.setFileName(documentInfo.getFileName());

    return documentHistoryEntry;
  }

  @NotNull
  @Override
  public List<DocumentHistoryEntry> fetchHistory(@NotNull DocumentKey documentKey)
      throws ResultException {
    List<DocumentHistoryEntry> documentHistoryEntries = new ArrayList<>();
    List<DocumentInfo> documentInfoList =
        search(documentKey.getSessionId(), new PartialMatch(documentKey.getDocumentId()));

    HistoryId historyId = idGenerator.getActiveRevision(documentKey.getDocumentId());
    // An unset active revision counts as revision 1, the bare-id first revision, so a document
    // never switched still shows its first entry as active.
    int id = historyId.isSet() ? historyId.getId() : 1;

    for (DocumentInfo documentInfo : documentInfoList) {
      // Revisions stored with history turned off give no entry, so the list can be empty even for
      // an existing document.
      if (documentInfo.isUseHistory()) {
        documentHistoryEntries.add(buildHistoryEntry(documentInfo, id));
      }
    }

    return documentHistoryEntries;
  }

  @NotNull
  @Override
  public DocumentHistoryEntry fetchHistoryEntry(@NotNull DocumentKey documentKey)
      throws ResultException {
    // Resolves the requested revision, or the active one when the key has none. The active flag
    // compares it with the generator's current revision, so requesting "abc-2" while revision 3 is
    // active gives an entry with active false.
    DocumentInfo documentInfo = fetchDocument(documentKey);
    HistoryId historyId = idGenerator.getActiveRevision(documentKey.getDocumentId());
    int id = historyId.isSet() ? historyId.getId() : 1;
    return buildHistoryEntry(documentInfo, id);
  }

  @NotNull
  @Override
  public DocumentInfo updateDocument(@NotNull DocumentKey documentKey,
      @NotNull List<DocumentProperty<?>> documentProperties) throws ResultException {
    DocumentInfo documentInfo = fetchDocument(documentKey);

    // Properties are applied in list order, so a later property of the same type overwrites an
    // earlier one. Types not listed here change nothing.
    for (DocumentProperty<?> documentProperty : documentProperties) {
      switch (documentProperty.getType()) {
        case FILENAME:
          documentInfo.setFileName(documentProperty.getValue(String.class));
          break;
        case PARENT_ID:
          documentInfo.setParentDocumentId(documentProperty.getValue(String.class));
          break;
        case OPERATION:
          documentInfo.setOperation(documentProperty.getValue(String.class));
          break;
        case EXTENSION:
          documentInfo.setFileExtension(documentProperty.getValue(String.class));
          break;
        case PASSWORD:
          documentInfo.setPasswords(documentProperty.getValue(IPasswordExtended.class));
          // Only a password change is written to the file storage right away. The other properties
          // change only the in-memory DocumentInfo.
          storage.updateMetadata(documentInfo.getStorageId(), documentInfo);
          break;
        case HISTORY:
          documentInfo.setUseHistory(documentProperty.getValue(Boolean.class));
          break;
        case MIME_TYPE:
          documentInfo.setMimeType(documentProperty.getValue(MediaType.class));
        default:
          break;
      }
    }

    // The cache key is built from the resolved revision, not from the requested key, so a request
    // without a history id updates the active revision's entry.
    DocumentKey documentKeyUpdate = DocumentKey.create(documentKey.getSessionId(), documentInfo.getDocument());
    updateCache(documentKeyUpdate, documentInfo);
    return documentInfo;
  }

  @NotNull
  @Override
  public DocumentInfo createDocument(@NotNull SessionId sessionId, boolean useHistory) {
    DocumentInfo documentInfo = new DocumentInfo();
    documentInfo.setUseHistory(useHistory);
    // The id is taken from the generator before the write lock is held; only the map insert is
    // guarded.
    documentInfo.setFullQualifiedId(idGenerator.generateId(sessionId));
    if (useLock) {
      lock.writeLock().lock();
    }

    try {
      DocumentKey documentKey = DocumentKey.create(sessionId, documentInfo.getDocument());
      documents.put(documentKey, documentInfo);
      return documentInfo;
    } finally {
      if (useLock) {
        lock.writeLock().unlock();
      }
    }
  }

  @NotNull
  @Override
  public DocumentInfo createResponseDocument(@NotNull DocumentKey documentKey,
      @NotNull DocumentInfo parentDocumentInfo) throws ResultException {
    if (useLock) {
      lock.writeLock().lock();
    }

    try {
      // A parent that keeps no history is returned as it is, with no new revision, so the caller's
      // result replaces the parent's content in place.
      if (!parentDocumentInfo.isUseHistory()) {
        return parentDocumentInfo;
      }

      DocumentId documentId = parentDocumentInfo.getDocument();
      // Generating the revision and storing it happen under one write lock, so readers never see
      // the new revision id without its map entry.
      DocumentId responseDocumentId = idGenerator.generateRevision(documentId);

      DocumentInfo responseDocumentInfo = DocumentInfo.createResponse(responseDocumentId, parentDocumentInfo);
      documents.put(DocumentKey.create(documentKey.getSessionId(), responseDocumentInfo.getDocument()), responseDocumentInfo);
      return responseDocumentInfo;
    } finally {
      if (useLock) {
        lock.writeLock().unlock();
      }
    }
  }

  @Override
  public int getDocumentCount() {
    // Counts every stored revision across all sessions, without taking the lock.
    return documents.size();
  }

  @Override
  public void updateCache(@NotNull DocumentKey documentKey, @NotNull DocumentInfo documentInfo) {}
}
