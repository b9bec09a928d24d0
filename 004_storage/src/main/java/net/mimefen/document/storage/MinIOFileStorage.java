package net.mimefen.document.storage;

import io.minio.BucketExistsArgs;
import io.minio.GetObjectArgs;
import io.minio.GetObjectResponse;
import io.minio.ListObjectsArgs;
import io.minio.MakeBucketArgs;
import io.minio.ObjectWriteResponse;
import io.minio.PutObjectArgs;
import io.minio.RemoveBucketArgs;
import io.minio.RemoveObjectsArgs;
import io.minio.StatObjectArgs;
import io.minio.StatObjectResponse;
import io.minio.messages.DeleteError;
import io.minio.messages.DeleteObject;
import io.minio.messages.Item;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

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
import net.mimefen.utils.retry.ExponentialBackoff;
import net.mimefen.utils.retry.RetryConfig;
import net.mimefen.utils.retry.RetryDelay;
import net.mimefen.ws.rest.document.id.DocumentId;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.TestOnly;
import org.slf4j.event.Level;

/**
 * Cloud file storage implementation for MinIO object storage services.
 * <p>
 * Files are kept in a local work folder and cached by their eTag to prevent downloads wherever possible.
 *
 * @see MinIOClient for client implementation
 * @see AbstractCloudFileStorage for base cloud storage features
 */
@EnvironmentRoot(prefix = "mimefen.minio.file.storage")
public class MinIOFileStorage extends AbstractCloudFileStorage<MinIOClient> {

    /**
     * The bucket name in which the Minio service stores the files
     */
    private final String bucketName;

    /**
     * Number of time retries to get the result from Minio in case of failures
     */
    @Environment(name = "retry.attempts")
    protected int maxRetryAttempts = 5;

    /**
     * Maximum batch size for bulk delete operations, affecting only bulk operations when removing work directories
     * containing multiple files
     */
    @Environment(name = "batch.size")
    private int maxBatchSize = 1000;

    /**
     * Size of the file buffer when storing data in the file storage. Bigger values consume more
     * resources, smaller values may run longer.
     */
    @Environment(name = "buffer.size")
    private int bufferSize = 64 * 1024;

    /**
     * Retry strategy for retried operations
     */
    protected RetryDelay retryStrategy = new ExponentialBackoff(500, 30_000, true);

    /**
     * Retry config for retried operations
     */
    private final RetryConfig retryConfig;

    /**
     * Creates a new MinIOFileStorage instance.
     *
     * @param client               MinIO client instance
     * @param baseDirectory        base directory for local file storage
     * @param fileTypeDetector     file type detection service
     * @param temporaryDirectory   temporary directory for transfer operations
     *
     * @throws ResultException if storage initialization fails
     */
    public MinIOFileStorage(@NotNull MinIOClient client, @NotNull DirectoryEntry baseDirectory,
                            @Nullable FileTypeDetector fileTypeDetector, @Nullable Directory temporaryDirectory)
            throws ResultException {
        super(client, baseDirectory, fileTypeDetector, temporaryDirectory);
        // The scan has to run after super and before retryConfig is built. Otherwise the
        // configured attempts would not reach the retry config and only the field defaults would
        // apply.
        EnvironmentReader.forInstance(this).withLogger(LOGGER).scan();
        this.bucketName = client.getBucketName();
        // The attempt count is copied as an int here, so later changes to maxRetryAttempts do not
        // affect retries.
        this.retryConfig = new RetryConfig(maxRetryAttempts, retryStrategy);
        LOGGER.info("{}: Using bucket '{}' at the file storage address '{}'", getProviderName(), bucketName,
                client.getEndpoint());

        //prepare work folder
        createWorkFolder();

        //check if bucket exists
        boolean hasBucket = hasBucket();
        // A failing existence check throws from hasBucket above with its own message. This block
        // only covers bucket creation.
        try {
            if (!hasBucket) {
                client.execute(() -> {
                    client.getClient().makeBucket(MakeBucketArgs.builder()
                            .bucket(bucketName)
                            .build());
                    return true;
                }, retryConfig);
            }
        } catch (Exception ex) {
            throw new ResultException(Result.build(
                            net.mimefen.result.Error.FILE_STORAGE_GENERAL_ACCESS_ERROR, ex)
                    .addParameter(getProviderName())
                    .addParameter("File storage cannot be initialized because the bucket '{}' cannot be created.",
                            bucketName), Level.DEBUG);
        }
    }

    /**
     * Checks if the configured bucket exists in MinIO.
     *
     * @return true if the bucket exists
     *
     * @throws ResultException if the check fails
     */
    public boolean hasBucket() throws ResultException {
        try {
            return client.execute(() -> client.getClient().bucketExists(BucketExistsArgs.builder()
                    .bucket(bucketName)
                    .build()), retryConfig);
        } catch (Exception ex) {
            throw new ResultException(Result.build(net.mimefen.result.Error.FILE_STORAGE_GENERAL_ACCESS_ERROR, ex)
                    .addParameter(getProviderName())
                    .addParameter("The bucket '{}' cannot be verified in file storage", bucketName), Level.DEBUG);
        }
    }

    @Override
    protected @NotNull File getAsFile(@NotNull StorageId id) throws ResultException {
        //load filestats from cache if available and compare eTags, if they are different the file will be redownloaded
        FileEntry fileEntry = cacheMap.getIfPresent(id);

        // The stat call runs on every access, even when a cached entry exists. A missing remote
        // object therefore fails the read, even if a local copy is still on disk.
        try {
            //load file stats from object storage
            StatObjectResponse statObjectResponse = client.execute(() ->
                            client.getClient().statObject(StatObjectArgs.builder()
                                    .bucket(bucketName)
                                    .object(id.getId()).build()),
                    retryConfig);

            //file will be located in the base directory
            File readFile = new File(baseDirectory.getFile(), id.getId());

            // The local copy is reused only if four checks all pass: a cached eTag equal to the
            // remote one, an existing file, a readable file, and a local length equal to the
            // remote size. Any mismatch forces a new download over the old file, including a local
            // file deleted or truncated on disk.
            if (fileEntry == null || !fileEntry.getEtag().equals(statObjectResponse.etag())
                    || !readFile.exists()
                    || !readFile.canRead()
                    || readFile.length() != statObjectResponse.size()) {
                //file must be redownloaded, prepare folder structure
                FileUtils.forceMkdirParent(readFile);

                //get file writer
                GetObjectArgs getObjectArgs = GetObjectArgs.builder()
                        .bucket(bucketName)
                        .object(id.getId())
                        .build();
                // The lambda opens both streams itself, so every invocation starts with a new
                // object stream and truncates the local file before writing.
                client.executeStreaming(minioClient -> {
                    try (GetObjectResponse stream = minioClient.getObject(getObjectArgs);
                         OutputStream out = Files.newOutputStream(readFile.toPath())) {
                        stream.transferTo(out);
                        return null;
                    }
                }, retryConfig);

                //verify file size
                if (FileUtils.sizeOf(readFile) != statObjectResponse.size()) {
                    // The size check runs after both streams are closed. A short download fails
                    // here and no cache entry is written, so the next call downloads again.
                    throw new ResultException(Result.build(net.mimefen.result.Error.FILE_STORAGE_RETRIEVE_CONTENT)
                            .addParameter(getProviderName())
                            .addParameter(id.getId())
                            .addMessage("File size does not match: " + FileUtils.sizeOf(readFile)
                                    + " (local) != " + statObjectResponse.size() + " (remote)"));
                }

                //store the eTag and mark the file as available
                cacheMap.put(id, FileEntry.create(statObjectResponse.etag(), readFile));
            }

            return readFile;
        } catch (Exception ex) {
            // Every failure in this block is reported as FILE_STORAGE_RETRIEVE_CONTENT with the
            // storage id, including the size mismatch thrown above.
            throw new ResultException(Result.build(net.mimefen.result.Error.FILE_STORAGE_RETRIEVE_CONTENT, ex)
                    .addParameter(getProviderName())
                    .addParameter(id.getId()));
        }
    }

    @Override
    protected void store(@NotNull StorageId id, @NotNull DocumentInfo info, @NotNull InputStream content,
                         @NotNull String extraFileName) throws ResultException {
        // The storage id and modification time are set on info before any I/O, so they stay
        // changed even when storing fails.
        info.setStorageId(id);
        info.updateLastModified();

        try {
            //file will be located in the base directory
            File targetFile = new File(baseDirectory.getFile(), id.getId());

            //prepare folder structure
            FileUtils.forceMkdirParent(targetFile);

            //write the file locally at first
            try (FileOutputStream outputStream = new FileOutputStream(targetFile)) {
                // The caller's stream is read only once, into the local work file. Uploads and
                // retries then read from disk.
                IOUtils.copy(content, outputStream, bufferSize);
            }
            readFileInfo(targetFile, info, extraFileName);

            //store the file at the remote service
            ObjectWriteResponse response = client.executeStreaming(minioClient -> {
                // The file is opened inside the lambda, so every invocation gets a new stream
                // positioned at the first byte.
                try (FileInputStream stream = new FileInputStream(targetFile)) {
                    return minioClient.putObject(
                            PutObjectArgs
                                    .builder()
                                    .bucket(bucketName)
                                    .object(id.getId())
                                    .stream(stream, targetFile.length(), this.client.getHttpTransmitPartSize())
                                    .build());
                }
            }, retryConfig);

            //get file stats from object storage
            StatObjectResponse statObjectResponse = client.execute(() ->
                            client.getClient().statObject(StatObjectArgs.builder()
                                    .bucket(bucketName)
                                    .object(id.getId()).build()),
                    retryConfig);

            //verify file size
            if (FileUtils.sizeOf(targetFile) != statObjectResponse.size()) {
                // If the local and remote sizes differ, the store fails. The local file stays on
                // disk but is not entered into the cache.
                throw new ResultException(Result.build(net.mimefen.result.Error.FILE_STORAGE_STORE_CONTENT)
                        .addParameter(getProviderName())
                        .addParameter(id.getId())
                        .addMessage("File size does not match: " + FileUtils.sizeOf(targetFile)
                                + " (local) != " + statObjectResponse.size() + " (remote)"));
            }

            //store the eTag and mark the file as available
            cacheMap.put(id, FileEntry.create(response.etag(), targetFile));
        } catch (Exception ex) {
            throw new ResultException(Result.build(net.mimefen.result.Error.FILE_STORAGE_STORE_CONTENT, ex)
                    .addParameter(getProviderName())
                    .addParameter(id.getId()));
        }
    }

    @Override
    public void remove(@Nullable StorageId id) throws ResultException {
        //list of files which should be deleted
        List<DeleteObject> toDelete = new ArrayList<>();

        //check which objects may be removed
        SessionId sessionId = id != null ? id.getSessionId() : null;
        // A null id lists the whole bucket recursively. An id without a session (e.g. the empty id
        // of a document without a stored file) has no objects here, so nothing is removed.
        if (id != null && sessionId == null) {
            return;
        }
        DocumentId documentId = id != null ? id.getDocumentId() : null;
        ListObjectsArgs.Builder listObjectsArgs = ListObjectsArgs.builder()
                .bucket(bucketName)
                .recursive(true);

        //filter the list if requested
        if (sessionId != null) {
            // With only a session, the trailing "/" limits the listing to that session's folder.
            // With a document, every object name starting with "session/document" is listed; for
            // example, session s1 and document d1 give the prefix "s1/d1".
            String prefix = documentId == null ?
                    sessionId.getId() + "/" :
                    sessionId.getId() + "/" + documentId.getId();

            listObjectsArgs.prefix(prefix);
        }

        try {
            //list the objects to delete
            Iterable<io.minio.Result<Item>> results = client.execute(() -> client.getClient()
                    .listObjects(listObjectsArgs.build()), retryConfig);

            //iterate through the list
            for (io.minio.Result<Item> result : results) {
                //get file information
                Item item = result.get();
                toDelete.add(new DeleteObject(item.objectName()));

                //remove the file from the local cache
                LocalStorageId localId = LocalStorageId.create(item.objectName());
                // Each listed object is evicted from the local cache before its remote deletion is
                // sent.
                removeCache(localId);

                //run deletion if list is full
                if (toDelete.size() >= maxBatchSize) {
                    // A batch is sent once it reaches maxBatchSize. For example, 2500 objects with
                    // the default of 1000 are deleted as batches of 1000, 1000 and 500.
                    deleteBatch(toDelete);
                    toDelete.clear();
                }
            }

            //run final deletion if list is not empty
            if (!toDelete.isEmpty()) {
                deleteBatch(toDelete);
            }
        } catch (Exception ex) {
            // The error names the bucket when no session was given, otherwise the session id.
            throw new ResultException(Result.build(net.mimefen.result.Error.FILE_STORAGE_REMOVE_CONTENT, ex)
                    .addParameter(getProviderName())
                    .addParameter(sessionId == null ? bucketName : sessionId.getId()));
        }
    }

    /**
     * Deletes a batch of objects from MinIO.
     *
     * @param batch list of objects to delete
     *
     * @throws Exception if deletion fails
     */
    private void deleteBatch(@NotNull List<DeleteObject> batch) throws Exception {
        Iterable<io.minio.Result<DeleteError>> result = client.execute(() -> client.getClient()
                .removeObjects(RemoveObjectsArgs.builder()
                        .bucket(bucketName)
                        .objects(batch)
                        .build()), retryConfig);
        // The result holds only delete errors, so one entry fails the whole batch and the
        // remaining entries are not read.
        if (result.iterator().hasNext()) {
            throw new Exception("Failed to delete batch");
        }
    }

    @Override
    protected void shutdownObjectStorage() {
        try {
            //check if the bucket exists
            boolean hasBucket = hasBucket();
            // Objects are removed first because a bucket can only be deleted when it is empty.
            if (hasBucket) {
                //remove bucket files first
                remove(null);

                //delete configured bucket
                client.execute(() -> {
                    client.getClient()
                            .removeBucket(RemoveBucketArgs.builder()
                                    .bucket(bucketName)
                                    .build());
                    return true;
                }, retryConfig);
            }
        } catch (Exception ex) {
            // Shutdown failures are only logged and never rethrown.
            LOGGER.error("{}: Unable to delete bucket '{}' in the file storage: {}", getProviderName(), bucketName,
                    ex.getMessage());
        }
    }

    @Override
    public @NotNull String getProviderName() {
        return "MINIO";
    }

    @Override
    public @Nullable FileStorageClient<?, ?, ?> getClient() {
        return client;
    }

    @Override
    public boolean isEventManagerSupported() {
        return true;
    }

    @Override
    public @NotNull HealthStatus probe(@NotNull StorageProviderCheck probe) {
        try {
            //check if bucket exists
            boolean hasBucket = hasBucket();
            // A reachable service without the bucket is reported as down. Any exception during the
            // check is also reported as down.
            if (!hasBucket) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("{}: Bucket '{}' not found", getProviderName(), bucketName);
                }
                return HealthStatus.createDown(getProviderName() + ": Bucket '" + bucketName + "' not found");
            }
            return HealthStatus.createUp();
        } catch (Exception ex) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("{}: '{}'", getProviderName(), ex.getMessage());
            }
            return HealthStatus.createDown(getProviderName() + ": " + ex.getMessage());
        }
    }

    /**
     * @return Name of the storage bucket used for this instance. Only use this during testing.
     */
    @TestOnly
    public @NotNull String getBucketName() {
        return bucketName;
    }

    /**
     * Counts files for a session.
     *
     * @param sessionId session ID to count files for
     * @param cached whether to count only cached files
     * @return number of files
     */
    @TestOnly
    int count(@NotNull SessionId sessionId, boolean cached) {
        //use existing cache
        if (cached) {
            // Counts local cache entries only, with no remote call.
            return currentCacheSize(sessionId);
        }

        //iterate over file storage
        ListObjectsArgs listObjectsArgs = ListObjectsArgs.builder()
                .bucket(bucketName)
                .prefix(sessionId.getId() + "/")
                .recursive(true)
                .build();
        try {
            Iterable<io.minio.Result<Item>> results = client.execute(() -> client.getClient()
                    .listObjects(listObjectsArgs), retryConfig);
            // Items are counted without calling get(), so entries that would fail to read are
            // still counted.
            AtomicLong counter = new AtomicLong();
            results.iterator().forEachRemaining(result -> {
                counter.getAndIncrement();
            });
            return counter.intValue();
        } catch (Exception ignore) {
            // Any listing error is reported as zero files.
            return 0;
        }
    }

}
