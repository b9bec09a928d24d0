package net.mimefen.document.storage;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.RemovalCause;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.Collection;
import java.util.List;

import net.mimefen.directories.Directory;
import net.mimefen.directories.DirectoryEntry;
import net.mimefen.document.DocumentInfo;
import net.mimefen.document.streaming.BaseStreamingOutput;
import net.mimefen.document.streaming.FileStreamingOutput;
import net.mimefen.id.SessionId;
import net.mimefen.result.Error;
import net.mimefen.result.Result;
import net.mimefen.result.ResultException;
import net.mimefen.server.worker.converter.FileTypeDetector;
import net.mimefen.session.events.EventManager;
import net.mimefen.utils.stream.MarkableFileInputStream;

import org.apache.commons.io.FileUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.TestOnly;
import org.slf4j.event.Level;

/**
 * Handles the cloud based file storage operations.
 */
public abstract class AbstractCloudFileStorage<T_CLIENT extends StorageClient<?>> extends AbstractFileStorage<DirectoryEntry> {

    /**
     * Implements the cloud storage client
     */
    protected final T_CLIENT client;

    protected final Cache<@NotNull StorageId, FileEntry> cacheMap;

    protected EventManager eventManager;

    /**
     * Creates a new FileStorage object.
     *
     * @param client
     *         The cloud storage client.
     * @param baseDirectory
     *         The base working directory.
     * @param fileTypeDetector
     *         The mime type detector.
     * @param temporaryDirectory
     *         The temporary working directory.
     */
    public AbstractCloudFileStorage(@NotNull T_CLIENT client, @NotNull DirectoryEntry baseDirectory, @Nullable FileTypeDetector fileTypeDetector, @Nullable Directory temporaryDirectory) {
        super(baseDirectory, fileTypeDetector, temporaryDirectory);
        // Holds at most 10,000 entries, and an entry expires after one hour without access.
        // Evicted or explicitly invalidated entries also lose their local file. A replaced entry
        // keeps its file, because REPLACED is neither evicted nor EXPLICIT.
        this.cacheMap = Caffeine.newBuilder()
            .maximumSize(10_000)
            .expireAfterAccess(Duration.ofHours(1))
            .removalListener((key, value, cause) -> {
                if ((cause.wasEvicted() || cause == RemovalCause.EXPLICIT) && key instanceof StorageId) {
                    removeCacheFile((StorageId) key);
                }
            })
            .build();
        this.client = client;
    }

    /**
     * Creates folders inside the working directory.
     *
     * @throws ResultException
     *         Cannot create folders inside the working directory.
     */
    protected void createWorkFolder() throws ResultException {
        try {
            LOGGER.info("Using local temporary file storage in folder '{}'", baseDirectory.getFile());
            // forceMkdir creates missing parents and succeeds if the folder already exists. The
            // failure is logged at DEBUG level.
            FileUtils.forceMkdir(baseDirectory.getFile());
        } catch (Exception ex) {
            throw new ResultException(
                    Result
                            .build(Error.FILE_STORAGE_PATH_ACCESS_ERROR, ex)
                            .addParameter(getProviderName())
                            .addParameter("Unable to create local temporary file storage in folder '{}'", baseDirectory.getFile()),
                    Level.DEBUG
            );
        }
    }

    /**
     * Retrieves the file identified by the storageId parameter and returns it as java.io.File object.
     *
     * @param storageId
     *         storageId of the file that should be retrieved.
     * @return java.io.File entity of file.
     * @throws ResultException
     *         Cannot retrieve the file identified by the storageId parameter.
     */
    @NotNull
    protected abstract File getAsFile(@NotNull StorageId storageId) throws ResultException;

    /**
     * Stores the file specified by the inputStream object in a cloud storage.
     *
     * @param id
     *         The unique identifier.
     * @param documentInfo
     *         Object with relevant data about the input file.
     * @param inputStream
     *         Java.io.InputStream object that provides data of the input file.
     * @param originalFileName
     *         Original file name (for example <code>data.pdf</code>).
     * @throws ResultException
     *         Cannot store the file.
     */
    protected abstract void store(@NotNull StorageId id, @NotNull DocumentInfo documentInfo, @NotNull InputStream inputStream, @NotNull String originalFileName) throws ResultException;

    /**
     * Perform a shutdown of the object storage.
     */
    protected abstract void shutdownObjectStorage();

    /**
     * Retrieves the file identified by the storageId parameter and copies its content into a local file, which is
     * identified by the file parameter.
     *
     * @param storageId
     *         storageId of the file that should be retrieved.
     * @param file
     *         File to copy content to.
     * @throws ResultException
     *         Cannot copy content into file specified by the file parameter.
     */
    public void retrieve(@NotNull StorageId storageId, @NotNull File file) throws ResultException {
        // FileOutputStream truncates an existing file. The stream is closed even when retrieve
        // throws. Only open and close IOExceptions are mapped here; ResultExceptions pass through
        // unchanged.
        try (FileOutputStream stream = new FileOutputStream(file)) {
            retrieve(storageId, stream);
        } catch (IOException ex) {
            throw new ResultException(
                    Result
                            .build(Error.FILE_STORAGE_COPY_CONTENT_INTO_FILE, ex)
                            .addParameter(getProviderName())
                            .addParameter(storageId.getId())
            );
        }
    }

    /**
     * Retrieves the file identified by the storageId parameter and writes its content into a java.io.OutputStream
     * object.
     *
     * @param storageId
     *         storageId of the file that should be retrieved.
     * @param stream
     *         Stream.
     * @throws ResultException
     *         Cannot copy content into steam.
     */
    @Override
    public void retrieve(@NotNull StorageId storageId, @NotNull OutputStream stream) throws ResultException {
        try {
            // A ResultException from getAsFile propagates as is; only the copy's IOException is
            // mapped to FILE_STORAGE_WRITE_CONTENT_INTO_STREAM.
            File file = getAsFile(storageId);
            FileUtils.copyFile(file, stream);
        } catch (IOException ex) {
            throw new ResultException(
                    Result
                            .build(Error.FILE_STORAGE_WRITE_CONTENT_INTO_STREAM, ex)
                            .addParameter(getProviderName())
                            .addParameter(storageId.getId())
            );
        }
    }

    /**
     * Retrieves the file identified by the storageId parameter and returns an adapter for seeking with this object.
     *
     * @param storageId
     *         storageId of the file that should be retrieved.
     * @return adapter for seeking.
     * @throws ResultException
     *         Cannot create content stream.
     */
    @Override
    public BaseStreamingOutput retrieve(
            @NotNull StorageId storageId
    ) throws ResultException {
        File file = getAsFile(storageId);
        return new FileStreamingOutput(file);
    }

    /**
     * Retrieves the file identified by the storageId parameter and returns its content as java.io.InputStream object.
     *
     * @param storageId
     *         storageId of the file that should be retrieved.
     * @return java.io.InputStream object that provides the content of the requested file.
     * @throws ResultException
     *         Cannot create content stream.
     */
    @Override
    public InputStream retrieveFile(@NotNull StorageId storageId) throws ResultException {
        try {
            // The caller owns the returned stream and must close it.
            return new MarkableFileInputStream(getAsFile(storageId));
        } catch (IOException e) {
            throw new ResultException(
                    Result.build(Error.FILE_STORAGE_CREATE_CONTENT_STREAM)
                            .addParameter(getProviderName())
                            .addParameter(storageId.getId())
            );
        }
    }

    /**
     * Adds a new file from a stream into the storage.
     *
     * @param sessionId
     *         SessionID of web session.
     * @param documentInfo
     *         Object with relevant data about the input file.
     * @param inputStream
     *         Java.io.InputStream object that provides data of the input file.
     * @param originalFileName
     *         Original file name (for example <code>data.pdf</code>).
     * @throws ResultException
     *         Cannot add file from stream.
     */
    @Override
    public void create(@NotNull SessionId sessionId, @NotNull DocumentInfo documentInfo, @NotNull InputStream inputStream, @NotNull String originalFileName) throws ResultException {
        // createUniqueId rejects an empty document id before anything is stored.
        StorageId id = createUniqueId(sessionId, documentInfo);
        store(id, documentInfo, inputStream, originalFileName);
    }

    /**
     * Updates a file from a stream into the storage.
     *
     * @param id
     *         StorageId of the file that should be retrieved.
     * @param documentInfo
     *         Object with relevant data about the input file.
     * @param inputStream
     *         java.io.InputStream object that provides data of the input file.
     * @param originalFileName
     *         Original file name (for example <code>data.pdf</code>).
     * @throws ResultException
     *         Cannot update file.
     */
    @Override
    public void update(@NotNull StorageId id, @NotNull DocumentInfo documentInfo, @NotNull InputStream inputStream, @NotNull String originalFileName) throws ResultException {
        // The existing id is reused, so the stored content under that id is overwritten.
        store(id, documentInfo, inputStream, originalFileName);
    }

    /**
     * Updates the metadata of a file into the storage.
     *
     * @param storageId
     *         StorageId of the file that should be retrieved.
     * @param documentInfo
     *         Object with relevant data about the input file.
     * @throws ResultException
     *         Cannot update file metadata.
     */
    public void updateMetadata(StorageId storageId, @NotNull DocumentInfo documentInfo) throws ResultException {
        // Checked before getAsFile, so an empty id reports FILE_STORAGE_EMPTY_STORAGE_ID rather
        // than a lookup failure.
        if (storageId.isEmpty()) {
            throw new ResultException(
                    Result.build(Error.FILE_STORAGE_EMPTY_STORAGE_ID)
                            .addParameter(getProviderName())
            );
        }

        File file = getAsFile(storageId);

        // Re-read metadata
        readMetadata(file, documentInfo);
    }

    /**
     * Removes a file specified by the ID from the local cache.
     *
     * @param storageId
     *         StorageId of the file that should be removed.
     */
    public void removeCache(@NotNull StorageId storageId) {
        // Invalidation fires the removal listener with EXPLICIT, so the local file is deleted as
        // well, possibly after this call returns.
        cacheMap.invalidate(storageId);
    }

    private void removeCacheFile(@NotNull StorageId storageId) {
        // Cache files live at baseDirectory/<storage id>. When the id starts with a session id,
        // its parent is the per-session folder counted by currentCacheSize.
        File file = new File(baseDirectory.getFile(), storageId.getId());

        if (!file.exists()) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("{}: File '{}' not found in cache", getProviderName(), storageId.getId());
            }

            return;
        }

        // deleteQuietly never throws. The parent folder is removed only if it is now empty, so
        // other cached files in it stay.
        FileUtils.deleteQuietly(file);
        File folder = file.getParentFile();

        try {
            if (folder != null && folder.exists() && folder.isDirectory() && FileUtils.isEmptyDirectory(folder)) {
                FileUtils.deleteQuietly(folder);
            }
        } catch (Exception ex) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("{}: Unable to delete cache folder '{}': {}", getProviderName(), folder.getAbsolutePath(), ex.getMessage());
            }
        }
    }

    /**
     * Initialize the internal event manager
     *
     * @param eventManager The session's event manager
     */
    public void setEventManager(@NotNull EventManager eventManager) {
        this.eventManager = eventManager;
    }

    /**
     * Removes a file specified by the ID from a cloud storage.
     *
     * @param id
     *         StorageId of the file that should be removed.
     * @throws ResultException
     *         Cannot remove file.
     */
    public abstract void remove(@Nullable StorageId id) throws ResultException;

    /**
     * Removes files specified by a list of IDs from a cloud storage.
     *
     * @param storageIds
     *         List of storageIds.
     * @throws ResultException
     *         Cannot remove files.
     */
    @Override
    public void removeAll(@NotNull List<StorageId> storageIds) throws ResultException {
        if (this.eventManager != null) {
            return;
        }

        for (StorageId storageId : storageIds) {
            remove(storageId);
        }
    }

    /**
     * Returns whether this file storage has a local temporary file cache.
     * @return True if this file storage uses local files.
     */
    public boolean hasLocalCache() {
        return true;
    }

    /**
     * Shutdown the cluster storage component.
     *
     * @param isClusterMode
     *         True if a cluster is used.
     */
    @Override
    public void shutdown(boolean isClusterMode) {
        client.signalShutdown();

        File file = baseDirectory.getFile();

        // The local cache folder is deleted in both modes. Only the object storage shutdown below
        // depends on cluster mode and on the client state.
        if (file.exists() && file.isDirectory()) {
            FileUtils.deleteQuietly(file);
        }

        if (isClusterMode) {
            return;
        }

        // With the client connection already down, shutdownObjectStorage is skipped and only a
        // warning is logged.
        if (getClient() != null && getClient().isDown()) {
            LOGGER.warn("The file storage cannot be shut down properly because the client connection has been disconnected.");
            return;
        }

        shutdownObjectStorage();
    }

    /**
     * Counts only files directly inside the session folder, not in subfolders; 0 when the folder
     * does not exist.
     */
    protected int currentCacheSize(@NotNull SessionId sessionId) {
        File file = new File(baseDirectory.getFile(), sessionId.getId());

        if (file.exists() && file.isDirectory()) {
            Collection<File> files = FileUtils.listFiles(file, null, false);
            return files.size();
        }

        return 0;
    }

    @TestOnly
    void clearCache(@NotNull SessionId sessionId) {
        // Keys are collected first, so the cache is not modified while its key view is being
        // streamed.
        List<StorageId> keysToRemove = cacheMap.asMap().keySet().stream()
                .filter(storageId -> storageId.getId().startsWith(sessionId.getId()))
                .toList();

        for (StorageId storageId : keysToRemove) {
            cacheMap.invalidate(storageId);
            // Caffeine runs removal listeners asynchronously by default, so the file is deleted
            // directly here. The listener's later call then only finds the file missing. cleanUp
            // flushes pending cache maintenance before the folder check.
            removeCacheFile(storageId);
        }

        cacheMap.cleanUp();

        File file = new File(baseDirectory.getFile(), sessionId.getId());

        try {
            // The session folder is removed only when empty. isEmptyDirectory can throw
            // IOException, which surfaces as a RuntimeException.
            if (file.isDirectory() && file.exists() && FileUtils.isEmptyDirectory(file)) {
                FileUtils.deleteQuietly(file);
            }
        } catch (IOException ex) {
            throw new RuntimeException("Session directory '" + file + "' is not empty", ex);
        }
    }

    @TestOnly
    @NotNull
    File getCacheFolder() {
        return baseDirectory.getFile();
    }
}
