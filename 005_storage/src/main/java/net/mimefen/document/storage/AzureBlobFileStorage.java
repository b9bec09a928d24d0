/*
 * Keeps documents in one Azure Blob Storage container and mirrors each one as a local file under
 * the base directory, named by its storage id and tracked in cacheMap together with the blob's
 * ETag. The constructor reads environment settings, creates the work folder and finds or creates
 * the container, which sets blobContainerClient; reads, stores, removes and counts all go through
 * that client. store writes the stream to a local file, uploads that file and caches the new ETag,
 * while getAsFile downloads again only when the cached ETag or the local file no longer holds.
 * shutdownObjectStorage deletes the container, purging its blobs first if a direct delete fails.
 */
package net.mimefen.document.storage;

import com.azure.storage.blob.BlobClient;
import com.azure.storage.blob.BlobContainerClient;
import com.azure.storage.blob.BlobServiceClient;
import com.azure.storage.blob.models.BlobItem;
import com.azure.storage.blob.models.BlobListDetails;
import com.azure.storage.blob.models.BlobProperties;
import com.azure.storage.blob.models.BlobStorageException;
import com.azure.storage.blob.models.DeleteSnapshotsOptionType;
import com.azure.storage.blob.models.ListBlobsOptions;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

import net.mimefen.directories.Directory;
import net.mimefen.directories.DirectoryEntry;
import net.mimefen.document.DocumentInfo;
import net.mimefen.id.SessionId;
import net.mimefen.provider.StorageProviderCheck;
import net.mimefen.result.Result;
import net.mimefen.result.ResultException;
import net.mimefen.server.status.HealthStatus;
import net.mimefen.server.worker.converter.FileTypeDetector;
import net.mimefen.system.environment.Environment;
import net.mimefen.system.environment.EnvironmentReader;
import net.mimefen.system.environment.EnvironmentRoot;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.TestOnly;
import org.slf4j.event.Level;

import static net.mimefen.result.Error.FILE_STORAGE_GENERAL_ACCESS_ERROR;
import static net.mimefen.result.Error.FILE_STORAGE_REMOVE_CONTENT;
import static net.mimefen.result.Error.FILE_STORAGE_RETRIEVE_CONTENT;
import static net.mimefen.result.Error.FILE_STORAGE_STORE_CONTENT;

/**
 * Implementation of object storage (e.g. Azure Blob Storage)
 */
@EnvironmentRoot(prefix = "mimefen.azure.blob.file.storage")
public class AzureBlobFileStorage extends AbstractCloudFileStorage<AzureBlobClient> {

    /**
     * Taken from the client once in the constructor, so every operation of this instance targets
     * the same container.
     */
    private final String containerName;
    /**
     * Null until the constructor has found or created the container; getAsFile, store, remove,
     * probe and count all depend on it.
     */
    private BlobContainerClient blobContainerClient;
    private static final String BLOB_PATH_SEPARATOR = "/";

    /**
     * Copy buffer for store only; defaults to 64 × 1024 = 65536 bytes and can be overridden
     * through the buffer.size key under the class's environment prefix.
     */
    @Environment(name = "buffer.size")
    private int bufferSize = FileUtils.ONE_KB_BI.intValue() * 64;

    /**
     * Constructor
     *
     * @param client               Azure Blob Storage client
     * @param baseDirectory        Base directory for the document caching
     * @param fileTypeDetector     File type detector
     * @param temporaryDirectory   Custom temporary directory
     * @throws ResultException If the file storage can not be initialized
     */
    public AzureBlobFileStorage(
        @NotNull final AzureBlobClient client,
        @NotNull final DirectoryEntry baseDirectory,
        @Nullable final FileTypeDetector fileTypeDetector,
        @Nullable final Directory temporaryDirectory) throws ResultException {
        super(client, baseDirectory, fileTypeDetector, temporaryDirectory);
        // Runs before anything reads bufferSize, so a configured value replaces the field default.
        EnvironmentReader.forInstance(this).withLogger(LOGGER).scan();
        containerName = client.getContainerName();
        LOGGER.info("{}: Using container name '{}' at the file storage address '{}'",
            getProviderName(), containerName, getClient() == null ? "<not available>" : getClient().getEndpoint());
        createWorkFolder();
        // hasContainer returns null both when the container is absent and when the check itself
        // fails, so either case leads to a create attempt.
        blobContainerClient = hasContainer();
        if (blobContainerClient == null) {
            createContainer(containerName);
        }
    }

    /**
     * Creates the container for the document caching
     *
     * @param container Name of the container to create
     * @throws ResultException If getting or creating the container was not possible
     */
    private void createContainer(@NotNull final String container) throws ResultException {
        try {
            try {
                // A 409 conflict means the container already exists; the code then takes a
                // reference to it and rethrows the conflict only if exists() still reports false,
                // while any other status is rethrown at once.
                blobContainerClient = client.getClient().createBlobContainer(container);
            } catch (final BlobStorageException ex) {
                // Container already exists - get reference to it
                if (ex.getStatusCode() == 409) {
                    blobContainerClient = client.getClient().getBlobContainerClient(container);
                    if (!blobContainerClient.exists()) {
                        throw ex;
                    }
                } else {
                    throw ex;
                }
            }
        } catch (final Exception ex) {
            // Every failure, including the rethrown conflict, is wrapped as a general access error
            // logged at DEBUG level.
            throw new ResultException(Result
                .build(FILE_STORAGE_GENERAL_ACCESS_ERROR, ex)
                .addParameter(getProviderName())
                .addParameter("File storage cannot be initialized because the container '{}' cannot be created.", container),
                Level.DEBUG);
        }
    }

    /**
     * Check if the container exists
     *
     * @return Blob container client if it exists, otherwise null
     */
    public BlobContainerClient hasContainer() {
        try {
            final BlobContainerClient containerClient = client.getClient().getBlobContainerClient(containerName);
            // exists() makes a service call; any exception from it or from getting the reference
            // is logged at debug and turned into null.
            return containerClient.exists() ? containerClient : null;
        } catch (Exception ex) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("{}: Unable to check if container '{}' exists in Azure Blob Storage file storage",
                    getProviderName(), containerName, ex);
            }
            return null;
        }
    }

    @Override
    protected @NotNull File getAsFile(@NotNull final StorageId storageId) throws ResultException {
        try {
            // The loader fetches the blob's current properties and reuses an existing entry only
            // when its ETag matches and the local file is still readable; otherwise it downloads
            // the blob again.
            FileEntry fileEntry = cacheMap.get(storageId, key -> {
                try {
                    BlobClient blobClient = blobContainerClient.getBlobClient(key.getId());
                    BlobProperties blobProperties = blobClient.getProperties();
                    // The local path mirrors the storage id, so an id such as "abc/doc1" becomes
                    // base/abc/doc1 and forceMkdirParent must create the "abc" folder first.
                    File file = new File(baseDirectory.getFile(), key.getId());
                    FileEntry existingEntry = cacheMap.getIfPresent(key);
                    if (existingEntry != null) {
                        if (existingEntry.getEtag().equals(blobProperties.getETag()) &&
                            file.exists() && file.canRead()) {
                            return existingEntry;
                        }
                    }
                    FileUtils.forceMkdirParent(file);
                    // The true flag overwrites a stale local copy; the properties returned by the
                    // download supply the ETag stored in the new entry.
                    blobProperties = blobClient.downloadToFile(file.getAbsolutePath(), true);
                    return FileEntry.create(blobProperties.getETag(), file);
                } catch (Exception ex) {
                    // The loader cannot throw checked exceptions, so they are wrapped here and
                    // unwrapped again in the catch below.
                    throw new RuntimeException(ex);
                }
            });
            // A null entry is reported as a retrieval error rather than returning a null file.
            if (fileEntry == null) {
                throw new ResultException(Result
                    .build(FILE_STORAGE_RETRIEVE_CONTENT)
                    .addParameter(getProviderName())
                    .addParameter(storageId.getId())
                    .addMessage("FileEntry is null after cache loading"));
            }
            return fileEntry.getFile();
        } catch (RuntimeException ex) {
            // Unwraps the loader's wrapper so the ResultException carries the real storage or I/O
            // error.
            Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
            throw new ResultException(Result
                .build(FILE_STORAGE_RETRIEVE_CONTENT, cause)
                .addParameter(getProviderName())
                .addParameter(storageId.getId()
                ));
        }
    }

    @Override
    protected void store(
        @NotNull final StorageId storageId,
        @NotNull final DocumentInfo documentInfo,
        @NotNull final InputStream inputStream,
        @NotNull final String fileName) throws ResultException {
        // The document info gets its id and timestamp before any I/O, so they are already set even
        // if the store then fails.
        documentInfo.setStorageId(storageId);
        documentInfo.updateLastModified();
        try {
            // The stream is written to the local file first because readFileInfo inspects that
            // file and the upload reads from it; the stream itself is read only once.
            File file = new File(baseDirectory.getFile(), storageId.getId());
            FileUtils.forceMkdirParent(file);
            try (FileOutputStream outputStream = new FileOutputStream(file)) {
                IOUtils.copy(inputStream, outputStream, bufferSize);
            }
            readFileInfo(file, documentInfo, fileName);
            BlobClient blobClient = blobContainerClient.getBlobClient(storageId.getId());
            try(FileInputStream fileInputStream = new FileInputStream(file)) {
                // The true flag replaces an existing blob with the same id.
                blobClient.upload(fileInputStream, true);
            }
            // A separate properties call fetches the ETag after upload, so the cached entry
            // matches what getAsFile later compares against.
            BlobProperties blobProperties = blobClient.getProperties();
            cacheMap.put(storageId, FileEntry.create(blobProperties.getETag(), file));
        } catch (Exception ex) {
            throw new ResultException(Result
                .build(FILE_STORAGE_STORE_CONTENT, ex)
                .addParameter(getProviderName())
                .addParameter(storageId.getId()));
        }
    }

    @Override
    public void remove(@Nullable StorageId storageId) throws ResultException {
        // A null id is a no-op rather than an error.
        if (storageId == null) {
            return;
        }
        // removeCache runs before the remote delete, so its effect stays even when the delete
        // throws.
        removeCache(storageId);
        try {
            BlobClient blobClient = blobContainerClient.getBlobClient(storageId.getId());
            // Deleting a blob that does not exist raises a storage exception, which is reported
            // here as a remove error.
            blobClient.delete();
        } catch (Exception ex) {
            throw new ResultException(Result
                .build(FILE_STORAGE_REMOVE_CONTENT, ex)
                .addParameter(getProviderName())
                .addParameter(storageId.getId()
                ));
        }
    }

    @Override
    public void shutdownObjectStorage() {
        try {
            // Nothing is done when the container is missing or the existence check fails.
            BlobContainerClient container = hasContainer();
            if (container == null) {
                return; // Container does not exist
            }

            try {
                // A direct delete is tried first; on success the purge below is skipped.
                container.delete();
                return;
            } catch (Exception deleteFailure) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(
                            "{}: Direct container delete failed for '{}' ({}). Falling back to purge and retry.",
                            getProviderName(),
                            containerName,
                            deleteFailure.getMessage()
                    );
                }
            }

            // Fallback: purge blobs/versions/snapshots and retry delete
            ListBlobsOptions options = new ListBlobsOptions()
                    .setDetails(new BlobListDetails()
                            .setRetrieveSnapshots(true)
                            .setRetrieveVersions(true)
                            .setRetrieveUncommittedBlobs(true));
            // The listing includes versions, snapshots and uncommitted blobs, and each item is
            // deleted with the client matching its kind; a base blob is deleted together with its
            // snapshots and no error is raised if it is already gone.
            for (BlobItem item : container.listBlobs(options, null)) {
                String name = item.getName();
                BlobClient baseClient = container.getBlobClient(name);
                if (item.getVersionId() != null) {
                    baseClient.getVersionClient(item.getVersionId()).delete();
                } else if (item.getSnapshot() != null) {
                    baseClient.getSnapshotClient(item.getSnapshot()).delete();
                } else {
                    // Delete blob and all snapshots if present
                    baseClient.deleteIfExistsWithResponse(
                            DeleteSnapshotsOptionType.INCLUDE,
                            null, null, null);
                }
            }
            // Final delete attempt after purge
            container.delete();
        } catch (Exception exception) {
            // Any failure in listing, purging or the final delete is only logged at debug, so
            // shutdown never throws.
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("{}: Unable to delete container '{}' in Azure Blob Storage file storage",
                    getProviderName(), containerName, exception);
            }
        }
    }

    @Override
    public @NotNull String getProviderName() {
        return "AZURE_BLOB";
    }

    @Override
    @Nullable
    public FileStorageClient<?, ?, ?> getClient() {
        return client;
    }

    /**
     * Checks the health state of the Azure Blob Storage client
     *
     * @param service         Blob service client to use for the connectivity check
     * @param containerClient Blob container client to use for health check
     * @param deepWriteCheck  Perform deep write check with temporary blob creation
     * @return Health status
     */
    @NotNull
    private HealthStatus probeAzureBlob(@NotNull final BlobServiceClient service,
                                        @NotNull final BlobContainerClient containerClient,
                                        final boolean deepWriteCheck) {
        // Checks run in order, account properties, container existence, first page of a root
        // listing, then the optional write, and the first failure decides the result.
        try {
            // Connectivity (account-level)
            service.getProperties();

            // Container existence
            if (!containerClient.exists()) {
                // A missing container is reported as down without an exception.
                return HealthStatus.createDown(getProviderName() + ": Container '" + containerClient.getBlobContainerName() + "' not found");
            }

            // List check (root), fetching the first page
            containerClient.listBlobs(new ListBlobsOptions(), null).iterableByPage(1).iterator().hasNext();

            // Optional write check
            if (deepWriteCheck) {
                // The timestamp gives each probe blob its own name; an empty blob is uploaded and
                // deleted again, so a passing probe leaves nothing behind.
                String healthBlob = "_health/probe-" + System.currentTimeMillis() + ".txt";
                BlobClient blob = containerClient.getBlobClient(healthBlob);
                blob.upload(new ByteArrayInputStream(new byte[0]), true);
                blob.delete();
            }
            return HealthStatus.createUp();
        } catch (final BlobStorageException blobStorageException) {
            // Storage errors report the HTTP status code and the service message; other exceptions
            // report only their message.
            return HealthStatus.createDown(getProviderName() + ": " + blobStorageException.getStatusCode() + " - " + blobStorageException.getServiceMessage());
        } catch (final Exception ex) {
            return HealthStatus.createDown(getProviderName() + ": " + ex.getMessage());
        }
    }

    @Override
    @NotNull
    public HealthStatus probe(@NotNull final StorageProviderCheck storageProviderCheck) {
        // Passes false, so this probe covers connectivity, container existence and listing but
        // never writes a probe blob.
        return probeAzureBlob(client.getClient(), blobContainerClient, false);
    }

    @TestOnly
    public @NotNull String getContainerName() {
        return containerName;
    }

    @TestOnly
    int count(@NotNull final SessionId sessionId, final boolean useCache) {
        if (useCache) {
            // With useCache the count comes from the local cache, without any remote call.
            return currentCacheSize(sessionId);
        }
        // Remote listing for the given session (prefix ends with '/')
        final String prefix = sessionId.getId() + "/";
        return Math.toIntExact(
                blobContainerClient
                        .listBlobs(new ListBlobsOptions().setPrefix(prefix), null)
                        .stream()
                        .count()
        );
    }
}
