package net.mimefen.document.storage;

import java.io.File;

import net.mimefen.directories.Directory;
import net.mimefen.document.DocumentInfo;
import net.mimefen.document.metadata.DocumentMetadata;
import net.mimefen.document.metadata.DocumentMetadataFactory;
import net.mimefen.id.SessionId;
import net.mimefen.provider.StorageProviderCheck;
import net.mimefen.result.Error;
import net.mimefen.result.Result;
import net.mimefen.result.ResultException;
import net.mimefen.server.status.HealthStatus;
import net.mimefen.server.worker.converter.FileTypeDetector;
import net.mimefen.server.worker.converter.FileTypeEntry;
import net.mimefen.server.worker.converter.FileTypeMapper;
import net.mimefen.ws.rest.exception.ExceptionBean;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class that represents a file storage.
 */
public abstract class AbstractFileStorage<T> implements FileStorage {
    protected final static Logger LOGGER = LoggerFactory.getLogger(AbstractFileStorage.class);

    protected final T baseDirectory;

    @Nullable
    protected Directory temporaryDirectory;

    @Nullable
    protected FileTypeDetector fileTypeDetector;

    /**
     * C'tor.
     *
     * @param baseDirectory
     *         The working directory.
     * @param fileTypeDetector
     *         The file type detector.
     * @param temporaryDirectory
     *         The temporary directory for the metadata extract
     */
    public AbstractFileStorage(@NotNull T baseDirectory, @Nullable FileTypeDetector fileTypeDetector, @Nullable Directory temporaryDirectory) {
        this.fileTypeDetector = fileTypeDetector;
        this.baseDirectory = baseDirectory;
        this.temporaryDirectory = temporaryDirectory;
    }

    /**
     * Creates and returns a StorageId for a document.
     *
     * @param sessionId
     *         SessionID of web session.
     * @param documentInfo
     *         DocumentInfo object with metadata on the file.
     * @return StorageID specific for input document.
     * @throws ResultException
     *         Cannot generate storageID.
     */
    @NotNull
    protected synchronized StorageId createUniqueId(@NotNull SessionId sessionId, @NotNull DocumentInfo documentInfo) throws ResultException {
        // Synchronized, so id creation is serialized across threads using this storage instance.
        if (documentInfo.getDocumentId().isEmpty()) {
            throw new ResultException(
                Result.build(Error.FILE_STORAGE_EMPTY_STORAGE_ID)
                    .addParameter(getProviderName())
            );
        }

        return LocalStorageId.create(sessionId, documentInfo.getDocument());
    }

    /**
     * Detects the MIME type, the file type ID and the file type groups of a given file.
     *
     * @param file
     *         Object referencing the input file.
     * @param documentInfo
     *         Object with relevant data about the input file.
     * @return DocumentInfo object with updated MIME type.
     */
    protected DocumentInfo detectFileType(@NotNull File file, @NotNull DocumentInfo documentInfo) {
        // File type detection
        final FileTypeEntry fileTypeEntry;

        if (fileTypeDetector == null) {
            fileTypeEntry = FileTypeMapper.UNKNOWN;
        } else {
            fileTypeEntry = fileTypeDetector.detect(file);
        }

        documentInfo.setFileTypeId(fileTypeEntry.getFileTypeId());
        documentInfo.setFileTypeGroups(fileTypeEntry.getGroupsAsString());
        documentInfo.setMimeType(fileTypeEntry.getMediaType());

        // Replace extension if input is empty
        if (documentInfo.getFileExtension().isEmpty()) {
            // An explicit extension from the original name is kept even if it differs from the
            // detected type.
            documentInfo.setFileExtension(fileTypeEntry.getExtension());
        }

        return documentInfo;
    }

    /**
     * Read usual file information: size, name, path, mime-type.
     *
     * @param file
     *         The working file.
     * @param documentInfo
     *         The document information.
     * @param originalFileName
     *         The original file name.
     */
    protected void readFileInfo(@NotNull File file, @NotNull DocumentInfo documentInfo, @NotNull String originalFileName) {
        // Example: "docs/report.final.pdf" gives name "report.final", path "docs/" and extension
        // "pdf". A name without a dot gives an empty extension.
        documentInfo.setFileName(FilenameUtils.getName(FilenameUtils.removeExtension(originalFileName)));
        documentInfo.setFilePath(FilenameUtils.getPath(originalFileName));
        documentInfo.setFileSize(FileUtils.sizeOf(file));
        documentInfo.setFileExtension(FilenameUtils.getExtension(FilenameUtils.getName(originalFileName)));

        // Order matters. The extension is taken from the name first, so detectFileType fills it
        // only when the name had none. readMetadata needs the type groups set by detectFileType.
        documentInfo = detectFileType(file, documentInfo);
        readMetadata(file, documentInfo);
    }

    /**
     * Read file metadata by its file type.
     *
     * @param file
     *         The working file.
     * @param documentInfo
     *         The document information.
     */
    protected void readMetadata(@NotNull File file, @NotNull DocumentInfo documentInfo) {
        DocumentMetadata instance;

        try {
            instance = DocumentMetadataFactory.createInstanceExt(documentInfo, temporaryDirectory);

            // No reader for the type is not an error: metadata is cleared and the error is set to
            // SUCCESS.
            if (instance == null) {
                documentInfo.setMetadata(null);
                documentInfo.setError(new ExceptionBean(Result.SUCCESS));

                return;
            }
        } catch (ResultException ex) {
            // A factory failure is recorded on documentInfo instead of being thrown, so callers
            // never see a ResultException from here.
            documentInfo.setMetadata(null);
            documentInfo.setError(new ExceptionBean(ex.getResult()));

            return;
        }

        Result result = instance.update(file, documentInfo);
        // The error bean is always set. Metadata is cleared only on error, so on success it keeps
        // whatever update stored.
        documentInfo.setError(new ExceptionBean(result));

        if (result.isError()) {
            documentInfo.setMetadata(null);
        }
    }

    /**
     * @return name of the storage provider, e.g. for messages
     */
    @NotNull
    public abstract String getProviderName();

    /**
     * @return the client of the storage, or null if it has none
     */
    @Nullable
    public abstract FileStorageClient<?, ?, ?> getClient();

    /**
     * Checks whether the storage is usable.
     *
     * @param storageProviderCheck the check to run
     * @return health status
     */
    @NotNull
    public abstract HealthStatus probe(@NotNull StorageProviderCheck storageProviderCheck);

    /**
     * @return true if the storage removes files through session events
     */
    public boolean isEventManagerSupported() {
        return false;
    }

    @Override
    public boolean hasLocalCache() {
        return false;
    }

    @Override
    public void removeCache(@NotNull StorageId storageId) {
        // Without a local cache there is nothing to remove.
    }

    protected void removeEmptyFolder(@NotNull File file) {
        File folder = file.getParentFile();

        try {
            // Only an empty parent folder is removed. Failures are logged at debug level and
            // otherwise ignored.
            if (folder != null && folder.exists() && folder.isDirectory() && FileUtils.isEmptyDirectory(folder)) {
                FileUtils.deleteQuietly(folder);
            }
        } catch (Exception ex) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("{}: Unable to delete folder '{}': {}", getProviderName(), folder.getAbsolutePath(), ex.getMessage());
            }
        }
    }
}
