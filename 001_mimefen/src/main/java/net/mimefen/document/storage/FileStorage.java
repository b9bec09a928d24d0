package net.mimefen.document.storage;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import net.mimefen.document.DocumentInfo;
import net.mimefen.document.streaming.BaseStreamingOutput;
import net.mimefen.id.SessionId;
import net.mimefen.result.ResultException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Storage contract for document files. Stored data is addressed by a StorageId, except in
 * create(), which takes the owning SessionId. A file can be read back in several ways: copied into
 * a File, written to a caller's OutputStream, wrapped as a BaseStreamingOutput for HTTP responses,
 * or opened as an InputStream, which the caller must close. update() replaces both the content and
 * the DocumentInfo, while updateMetadata() changes only the info. remove() accepts null and then
 * does nothing, while removeAll() takes a whole list. removeCache() touches only local copies and
 * matters only when hasLocalCache() is true. shutdown() runs the cleanup, and its flag decides
 * whether cleanup applies.
 */
public interface FileStorage {

  /**
   * Retrieve a file which is available in the storage.
   * The given storage id identifies the saved file. The
   * file is copied into the file parameter
   *
   * @param storageId data storage id (usually the session id used to store the document)
   * @param file      file to store the document in
   * @throws ResultException retrieving data was not possible
   */
  void retrieve(@NotNull StorageId storageId, @NotNull File file) throws ResultException;

  /**
   * Retrieve a file which is available in the storage.
   * The given storage id identifies the saved file.
   *
   * @param storageId    data storage id (usually the session id used to store the document)
   * @param outputStream stream to write the retrieved file data to
   * @throws ResultException retrieving data was not possible
   */
  void retrieve(@NotNull StorageId storageId, @NotNull OutputStream outputStream) throws ResultException;

  /**
   * Retrieve a file which is available in the storage.
   * The given storage id identifies the saved document and wraps a
   * {@link BaseStreamingOutput} which can be streamed to a {@link OutputStream} in an HTTP context.
   *
   * @param storageId data storage id (usually the session id used to store the document)
   * @return streaming output
   * @throws ResultException retrieving data was not possible
   */
  BaseStreamingOutput retrieve(@NotNull StorageId storageId) throws ResultException;

  /**
   * Retrieve a file which is available in the storage.
   * The given storage id identifies the saved file.
   * The stream should be used for read access only. Further, it must be closed after opening.
   *
   * @param storageId data storage id (usually the session id used to store the document)
   * @return input stream of the file
   * @throws ResultException retrieving data was not possible
   */
  InputStream retrieveFile(@NotNull StorageId storageId) throws ResultException;

  /**
   * Stores a new session for the first time in the storage.
   * The id of the new session data will be the given session id
   *
   * @param sessionId    parent session id
   * @param docInfo      document information
   * @param inputStream  stream to read data from
   * @param documentName document name
   * @throws ResultException storing session data was not possible
   */
  void create(@NotNull SessionId sessionId, @NotNull DocumentInfo docInfo, @NotNull InputStream inputStream, @NotNull String documentName) throws ResultException;

  /**
   * Updates the session data for the given session with the given stream
   *
   * @param storageId    session id which is used to store the file
   * @param docInfo      document information
   * @param inputStream  stream to read data from
   * @param documentName document name
   * @throws ResultException storing session data was not possible
   */
  void update(@NotNull StorageId storageId, @NotNull DocumentInfo docInfo, @NotNull InputStream inputStream, @NotNull String documentName) throws ResultException;

  /**
   * Updates document info metadata without changing the document content.
   *
   * @param storageId session id which is used to store the file
   * @param docInfo   new document information to persist
   * @throws ResultException storing session data was not possible
   */
  void updateMetadata(StorageId storageId, @NotNull DocumentInfo docInfo) throws ResultException;

  /**
   * Removes the session data from the given session id
   *
   * @param storageId session id which is used to store the file or NULL to ignore
   * @throws ResultException storing session data was not possible
   */
  void remove(@Nullable StorageId storageId) throws ResultException;

  /**
   * Removes all given session data from the given session id(s)
   *
   * @param storageIds session id list which is used to store the files
   * @throws ResultException storing session data was not possible
   */
  void removeAll(@NotNull List<StorageId> storageIds) throws ResultException;

  /**
   * Removes the local cache without touching other storage space
   *
   * @param storageId session id which is used to store the file
   */
  void removeCache(@NotNull StorageId storageId);

  /**
   * True when this file storage supports local caches
   *
   * @return local cache supported
   */
  boolean hasLocalCache();

  /**
   * Cleanup storage. This includes removing temporary files if necessary. The cleanup will be executed during shutdown.
   *
   * @param isClusterMode True if a cluster is used.
   */
  void shutdown(boolean isClusterMode);

}
