/*
 * Stores, reads and deletes document content as files below one base folder on the local disk,
 * finding each file by its storage id, which is treated as a path relative to that folder. The
 * constructor either checks an existing shared folder or creates a private one, and shutdown
 * deletes the folder only in the private case. Writes go through store, which sets the id on the
 * DocumentInfo, copies the stream into the file and then reads file information back into the
 * document. Reads, metadata updates and removal first resolve the id through buildFile, which
 * rejects paths that are missing, unreadable or not regular files.
 */
package net.mimefen.document.storage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import net.mimefen.directories.Directory;
import net.mimefen.directories.DirectoryEntry;
import net.mimefen.document.DocumentInfo;
import net.mimefen.document.streaming.BaseStreamingOutput;
import net.mimefen.document.streaming.FileStreamingOutput;
import net.mimefen.id.SessionId;
import net.mimefen.provider.StorageProviderCheck;
import net.mimefen.result.Error;
import net.mimefen.result.Result;
import net.mimefen.result.ResultException;
import net.mimefen.server.status.HealthStatus;
import net.mimefen.server.worker.converter.FileTypeDetector;
import net.mimefen.system.environment.Environment;
import net.mimefen.system.environment.EnvironmentReader;
import net.mimefen.system.environment.EnvironmentRoot;
import net.mimefen.utils.stream.MarkableFileInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.TestOnly;

/**
 * File storage implementation for using the local file system.
 *
 */
@EnvironmentRoot(prefix = "mimefen.local.file.storage")
public class LocalFileStorage extends AbstractFileStorage<DirectoryEntry> {

    /**
     * Indicator whether shared usage of the storage directory is desired.
     */
    private final boolean isSharedUsage;

    /**
     * Size of buffer being used to read data from streams
     */
    @Environment(name = "buffer.size")
    private int bufferSize = 65536;

    /**
     * Constructor
     *
     * @param localFileStorageSettings The storage configuration
     * @param baseDirectory            Base directory
     * @param fileTypeDetector         File type detector
     * @param temporaryDirectory       Temporary directory
     * @throws ResultException Thrown in case of errors
     */
    public LocalFileStorage(
            @NotNull LocalFileStorageSettings localFileStorageSettings,
            @NotNull DirectoryEntry baseDirectory,
            @Nullable FileTypeDetector fileTypeDetector,
            @Nullable Directory temporaryDirectory) throws ResultException {
        super(baseDirectory, fileTypeDetector, temporaryDirectory);
        // Runs after super and before any store call, so the environment scan can set the
        // @Environment field bufferSize first; 65536 bytes is only the field's initial value.
        EnvironmentReader.forInstance(this).withLogger(LOGGER).scan();
        LOGGER.info("Using local file storage in folder '{}'", this.baseDirectory.getFile());
        try {
            this.isSharedUsage = localFileStorageSettings.isSharedUsage();
            // Shared mode never creates the folder: it must already exist as a writable directory,
            // or construction fails with the validation result.
            if (this.isSharedUsage) {
                Result folderValidationResult = validateFolder();
                if (folderValidationResult.isError()) {
                    throw new ResultException(folderValidationResult);
                }
            } else {
                // Private mode creates the folder and any missing parents; an IOException here,
                // for example when the path exists as a regular file, becomes INTERNAL_ERROR
                // below.
                FileUtils.forceMkdir(this.baseDirectory.getFile());
            }
        } catch (IOException ex) {
            throw new ResultException(
                    Result.build(Error.INTERNAL_ERROR, ex));
        }
    }

    /**
     * Checks existence, then directory type, then write access, and returns the first failure as
     * FILE_STORAGE_PATH_ACCESS_ERROR with a reason; any exception thrown by the checks comes back
     * under the same error instead of propagating.
     */
    @NotNull
    private Result validateFolder() {
        try {
            if (!baseDirectory.getFile().exists()) {
                return Result.build(Error.FILE_STORAGE_PATH_ACCESS_ERROR)
                        .addParameter("LOCAL")
                        .addParameter("Folder '" + baseDirectory.getFile().getAbsolutePath() + "' does not exist");
            }
            if (!baseDirectory.getFile().isDirectory()) {
                return Result.build(Error.FILE_STORAGE_PATH_ACCESS_ERROR)
                        .addParameter("LOCAL")
                        .addParameter("Folder '" + baseDirectory.getFile().getAbsolutePath() + "' is not a directory");
            }
            if (!baseDirectory.getFile().canWrite()) {
                return Result.build(Error.FILE_STORAGE_PATH_ACCESS_ERROR)
                        .addParameter("LOCAL")
                        .addParameter("Folder '" + baseDirectory.getFile().getAbsolutePath() + "' is not writeable");
            }
            return Result.SUCCESS;
        } catch (Exception ex) {
            return Result.build(Error.FILE_STORAGE_PATH_ACCESS_ERROR, ex)
                    .addParameter("LOCAL").addParameter(ex.getMessage());
        }
    }

    /**
     * Checks, in order, that the path exists, is readable and is a regular file, so each failure
     * has its own reason; an id naming a readable sub folder passes the first two checks and fails
     * with 'is not a file'.
     */
    @NotNull
    private File buildFile(@NotNull String id) throws ResultException {
        File file = new File(baseDirectory.getFile(), id);
        if (!file.exists()) {
            throw new ResultException(
                    Result.build(Error.FILE_STORAGE_FILE_NAME)
                            .addParameter(getProviderName()).addParameter(id)
                            .addParameter("File name '" + file.getAbsolutePath() + "' does not exist"));
        }
        if (!file.canRead()) {
            throw new ResultException(
                    Result.build(Error.FILE_STORAGE_FILE_NAME)
                            .addParameter(getProviderName()).addParameter(id)
                            .addParameter("File name '" + file.getAbsolutePath() + "' is not accessible"));
        }
        if (!file.isFile()) {
            throw new ResultException(
                    Result.build(Error.FILE_STORAGE_FILE_NAME)
                            .addParameter(getProviderName()).addParameter(id)
                            .addParameter("File name '" + file.getAbsolutePath() + "' is not a file"));
        }
        return file;
    }

    public void retrieve(
            @NotNull StorageId id,
            @NotNull File targetFile) throws ResultException {
        // The target file is opened, and so created or truncated, before the id is resolved; a
        // ResultException from the inner call passes through unchanged, while IOExceptions become
        // FILE_STORAGE_COPY_CONTENT_INTO_FILE.
        try (FileOutputStream targetStream = new FileOutputStream(targetFile)) {
            retrieve(id, targetStream);
        } catch (IOException ex) {
            throw new ResultException(
                    Result.build(Error.FILE_STORAGE_COPY_CONTENT_INTO_FILE, ex)
                            .addParameter(getProviderName()).addParameter(id.getId()));
        }
    }

    @Override
    public void retrieve(
            @NotNull StorageId id,
            @NotNull OutputStream targetStream) throws ResultException {
        try {
            // buildFile throws only ResultException, so the catch covers opening and copying;
            // targetStream is not closed here and stays owned by the caller.
            File file = buildFile(id.getId());
            try (FileInputStream sourceStream = new FileInputStream(file)) {
                IOUtils.copy(sourceStream, targetStream);
            }
        } catch (IOException ex) {
            throw new ResultException(
                    Result.build(Error.FILE_STORAGE_WRITE_CONTENT_INTO_STREAM, ex)
                            .addParameter(getProviderName()).addParameter(id.getId()));
        }
    }

    @Override
    public BaseStreamingOutput retrieve(@NotNull StorageId id) throws ResultException {
        File file = buildFile(id.getId());
        return new FileStreamingOutput(file);
    }

    @Override
    public InputStream retrieveFile(@NotNull StorageId id) throws ResultException {
        File file;
        try {
            file = buildFile(id.getId());
            // The returned stream stays open and the caller must close it; the markable type lets
            // readers mark and reset.
            return new MarkableFileInputStream(file);
        } catch (IOException e) {
            throw new ResultException(Result.build(Error.FILE_STORAGE_CREATE_CONTENT_STREAM)
                    .addParameter(getProviderName()).addParameter(id.getId()));
        }
    }

    @Override
    public void create(
            @NotNull SessionId sessionId, @NotNull DocumentInfo documentInfo,
            @NotNull InputStream inputStream,
            @NotNull String fileName) throws ResultException {
        // create derives a new id from the session and document, while update reuses the given id,
        // so both go through store and an update overwrites the existing file.
        StorageId id = createUniqueId(sessionId, documentInfo);

        store(id, documentInfo, inputStream, fileName);
    }

    @Override
    public void update(@NotNull StorageId storageId, @NotNull DocumentInfo documentInfo,
                       @NotNull InputStream inputStream, @NotNull String fileName) throws ResultException {

        store(storageId, documentInfo, inputStream, fileName);
    }

    private void store(
            @NotNull StorageId id,
            @NotNull DocumentInfo documentInfo,
            @NotNull InputStream inputStream,
            @NotNull String fileName) throws ResultException {
        try {
            // An empty id would resolve to the base folder itself, so it is rejected before the
            // document or the disk is changed.
            if (id.isEmpty()) {
                throw new ResultException(
                        Result.build(Error.FILE_STORAGE_EMPTY_STORAGE_ID)
                                .addParameter(getProviderName()));
            }
            // The storage id and modification time are set before the copy, so they are already on
            // the document if the copy fails.
            documentInfo.setStorageId(id);
            documentInfo.updateLastModified();
            File targetFile = new File(baseDirectory.getFile(), id.getId());
            // Creates every missing folder on the id's path, so ids that contain sub folders can
            // be written without any preparation.
            FileUtils.forceMkdirParent(targetFile);
            // The output stream is closed at the end of this block, which flushes the content
            // before readFileInfo inspects the file; the input stream is left open.
            try (FileOutputStream targetStream = new FileOutputStream(targetFile)) {
                IOUtils.copy(inputStream, targetStream, bufferSize);
            }
            readFileInfo(targetFile, documentInfo, fileName);
        } catch (IOException ex) {
            throw new ResultException(
                    Result.build(Error.FILE_STORAGE_STORE_CONTENT, ex)
                            .addParameter(getProviderName()).addParameter(id.getId()));
        }
    }

    public void updateMetadata(StorageId id, @NotNull DocumentInfo documentInfo) throws ResultException {
        if (id.isEmpty()) {
            throw new ResultException(
                    Result.build(Error.FILE_STORAGE_EMPTY_STORAGE_ID)
                            .addParameter(getProviderName()));
        }
        // The file must already exist; only its metadata is read into documentInfo, and the
        // content is not touched.
        File sourceFile = buildFile(id.getId());
        readMetadata(sourceFile, documentInfo);
    }

    public void remove(@Nullable StorageId id) throws ResultException {

        // A null id means nothing to remove.
        if (id == null) {
            return;
        }

        // Resolved outside the try, so a missing or unreadable file fails with
        // FILE_STORAGE_FILE_NAME rather than FILE_STORAGE_REMOVE_CONTENT, and the folder cleanup
        // below is skipped.
        File file = buildFile(id.getId());
        try {
            FileUtils.delete(file);
        } catch (Exception ex) {
            throw new ResultException(
                    Result.build(Error.FILE_STORAGE_REMOVE_CONTENT, ex)
                            .addParameter(getProviderName()).addParameter(id.getId()));
        } finally {
            // Runs after every delete attempt, whether it failed or not.
            removeEmptyFolder(file);
        }
    }

    @Override
    public void removeAll(@NotNull List<StorageId> ids) throws ResultException {
        // Stops at the first id that fails, so earlier files stay removed and later ones stay in
        // place; remove skips null entries.
        for (StorageId id : ids) {
            remove(id);
        }
    }

    @Override
    public void shutdown(boolean isClusterMode) {    // NOSONAR
        // A shared storage folder is kept on shutdown
        if (this.isSharedUsage) {
            return;
        }
        // Only the private folder gets here; deleteQuietly removes it with all its contents and
        // ignores errors, so shutdown does not throw from this call.
        File folder = this.baseDirectory.getFile();
        if (folder.exists() && folder.isDirectory()) {
            FileUtils.deleteQuietly(folder);
        }
    }

    /**
     * Returns the total number of files - use only for testing!
     *
     * @return Number of files
     */
    @TestOnly
    public int getFileCount() {
        // A missing or unreadable base folder counts as zero instead of causing an error.
        if (!this.baseDirectory.getFile().exists() || !this.baseDirectory.getFile().canRead()) {
            return 0;
        }
        // A null extension list means any extension and false means no recursion, so only files
        // directly in the base folder are counted, not those in session sub folders.
        return FileUtils.listFiles(this.baseDirectory.getFile(), null, false).size();
    }

    /**
     * Counts the files in a session sub folder.
     *
     * @param sessionId Session
     * @return File count
     */
    @TestOnly
    public int getFileCount(@NotNull SessionId sessionId) {
        File sessionFolder = new File(this.baseDirectory.getFile(), sessionId.getId());
        // A session folder that is missing, is not a directory or cannot be read counts as zero.
        if (!sessionFolder.exists() || !sessionFolder.isDirectory() || !sessionFolder.canRead()) {
            return 0;
        }
        return FileUtils.listFiles(sessionFolder, null, false).size();
    }

    @Override
    @NotNull
    public String getProviderName() {
        return "LOCAL";
    }

    @Override
    @Nullable
    public FileStorageClient<?, ?, ?> getClient() {
        return null;    // Local file storage does not have a client
    }

    @NotNull
    public HealthStatus probe(@NotNull StorageProviderCheck check) {
        // Reports up only when the base folder is a directory that is both readable and writable.
        if (this.baseDirectory.getFile().isDirectory() &&
                this.baseDirectory.getFile().canRead() &&
                this.baseDirectory.getFile().canWrite()) {
            return HealthStatus.createUp();
        } else {
            return HealthStatus.createDown("Local file storage is not accessible");
        }
    }
}
