package net.mimefen.document.generator;

import net.mimefen.id.SessionId;
import net.mimefen.result.ResultException;
import net.mimefen.ws.rest.document.id.DocumentId;
import net.mimefen.ws.rest.document.id.HistoryId;

import org.jetbrains.annotations.NotNull;

/**
 * Id generator and revision resolver
 */
public interface IdGenerator {

  /**
   * Shutdown id generator
   */
  void shutdown();

  /**
   * Generate a new id for the given session
   *
   * @param sessionId session id
   * @return generated id
   */
  String generateId(@NotNull SessionId sessionId);

  /**
   * Generate a new revision id (document id)
   *
   * @param docId id to generate the new id for (old revision id)
   * @return generated document id
   * @throws ResultException id does not exist
   */
  DocumentId generateRevision(@NotNull DocumentId docId) throws ResultException;

  /**
   * Remove a document id from the store
   *
   * @param docId document id
   * @throws ResultException id does not exist
   */
  void removeId(@NotNull DocumentId docId) throws ResultException;

  /**
   * Remove a session id from the store
   *
   * @param sessionId session id
   * @throws ResultException id does not exist
   */
  void removeId(@NotNull SessionId sessionId) throws ResultException;

  /**
   * Returns the current maximum revision of the given document id
   *
   * @param docId document id
   * @return revision
   * @throws ResultException id does not exist
   */
  int getMaxRevision(@NotNull DocumentId docId) throws ResultException;

  /**
   * Returns the active (latest) document revision
   *
   * @param docId document id (revision)
   * @return active revision id
   * @throws ResultException id does not exist
   */
  HistoryId getActiveRevision(@NotNull DocumentId docId) throws ResultException;

  /**
   * Changes the active (latest revision state) to the given document id revision
   *
   * @param docId to activate
   * @throws ResultException id does not exist
   */
  void changeActiveRevision(@NotNull DocumentId docId) throws ResultException;

}
