/*
 * Stores documents as files on an SMB share, using each storage id as a path relative to the base
 * directory. The constructor first applies environment settings such as the buffer size. It then
 * checks that the folder exists, is a directory and accepts a trial file, and throws a
 * ResultException if any check fails. Every read, write and delete resolves the id through
 * buildFile, which requires the file to be absent for new documents and present and readable
 * otherwise. Writes send the content to the share and to a local cache copy at the same time; file
 * info is read from that copy, and the copy is deleted afterwards. Outside cluster mode, shutdown
 * deletes the entries directly under the base directory.
 */
package net.mimefen.document.storage;

import static net.mimefen.result.Error.FILE_STORAGE_COPY_CONTENT_INTO_FILE;
import static net.mimefen.result.Error.FILE_STORAGE_CREATE_CONTENT_STREAM;
import static net.mimefen.result.Error.FILE_STORAGE_EMPTY_STORAGE_ID;
import static net.mimefen.result.Error.FILE_STORAGE_FILE_NAME;
import static net.mimefen.result.Error.FILE_STORAGE_PATH_ACCESS_ERROR;
import static net.mimefen.result.Error.FILE_STORAGE_REMOVE_CONTENT;
import static net.mimefen.result.Error.FILE_STORAGE_RETRIEVE_CONTENT;
import static net.mimefen.result.Error.FILE_STORAGE_STORE_CONTENT;
import static net.mimefen.result.Error.FILE_STORAGE_WRITE_CONTENT_INTO_STREAM;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.List;
import java.util.UUID;

import net.mimefen.directories.CacheDirectory;
import net.mimefen.directories.Directory;
import net.mimefen.document.DocumentInfo;
import net.mimefen.document.streaming.BaseStreamingOutput;
import net.mimefen.document.streaming.MemoryStreamingOutput;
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
import org.apache.commons.io.output.TeeOutputStream;
import org.apache.commons.lang3.Strings;
import org.codelibs.jcifs.smb.CIFSException;
import org.codelibs.jcifs.smb.impl.SmbException;
import org.codelibs.jcifs.smb.impl.SmbFile;
import org.codelibs.jcifs.smb.impl.SmbFileInputStream;
import org.codelibs.jcifs.smb.impl.SmbFileOutputStream;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Smb file storage implementation
 */
@EnvironmentRoot(prefix = "mimefen.smb.file.storage")
public class SmbFileStorage extends AbstractFileStorage<SmbFile> {

    /**
     * Local folder for short-lived copies made by store and updateMetadata; each copy is named
     * after the storage id with slashes turned into dashes.
     */
    private final CacheDirectory cacheDirectory;

    /**
     * The size of the I/O buffer
     */
    @Environment(name = "buffer.size")
    private int bufferSize = 64 * 1024;

    public SmbFileStorage(@NotNull SmbFile baseDirectory, @NotNull CacheDirectory cacheDirectory, @Nullable FileTypeDetector fileTypeDetector, @Nullable Directory tempDirectory) throws ResultException {
        super(baseDirectory, fileTypeDetector, tempDirectory);
        // Runs before validation, so configured values such as bufferSize are already in place
        // before the share is touched.
        EnvironmentReader.forInstance(this).withLogger(LOGGER).scan();
        this.cacheDirectory = cacheDirectory;
        LOGGER.info("Using SMB file storage in folder '{}'", super.baseDirectory.getCanonicalUncPath());

        // Construction fails when the folder fails validation, so an instance only exists if its
        // base folder was reachable and writable when it was built.
        final Result result = validateFolder();
        if (result.isError()) {
            throw new ResultException(result);
        }
    }

    /**
     * Checks run in order (exists, is a directory, writable) and the first failure is returned
     * with "SMB" and a reason; an exception from any check becomes the same error code carrying
     * the exception message.
     */
    @NotNull
    private Result validateFolder() {
        try {
            if (!baseDirectory.exists()) {
                return Result.build(FILE_STORAGE_PATH_ACCESS_ERROR)
                        .addParameter("SMB")
                        .addParameter("Folder '" + baseDirectory.getCanonicalUncPath() + "' does not exist");
            }
            if (!baseDirectory.isDirectory()) {
                return Result.build(FILE_STORAGE_PATH_ACCESS_ERROR)
                        .addParameter("SMB")
                        .addParameter("Folder '" + baseDirectory.getCanonicalUncPath() + "' is not a directory");
            }
            if (!canWrite()) {
                return Result.build(FILE_STORAGE_PATH_ACCESS_ERROR)
                        .addParameter("SMB")
                        .addParameter("Folder '" + baseDirectory.getCanonicalUncPath() + "' is not writeable");
            }
            return Result.SUCCESS;
        } catch (Exception ex) {
            return Result.build(FILE_STORAGE_PATH_ACCESS_ERROR, ex)
                    .addParameter("SMB")
                    .addParameter(ex.getMessage());
        }
    }

    /**
     * Write access is proven by creating a file in the base directory and deleting it again; the
     * name is a random UUID without dashes (32 hex characters) plus ".tmp". Only the three listed
     * exceptions give false; any other exception reaches the catch in validateFolder.
     */
    private boolean canWrite() {
        try {
            final SmbFile tempFile = new SmbFile(baseDirectory, Strings.CS.replace(UUID.randomUUID().toString(), "-", "") + ".tmp");
            tempFile.createNewFile();
            tempFile.delete();
            return true;
        } catch (MalformedURLException | SmbException | UnknownHostException e) {
            return false;
        }
    }

    /**
     * With checkFileName true the target must not exist yet, as for a new document; with false it
     * must be an existing, readable regular file. Every failure, including the ResultExceptions
     * thrown just below, is caught by the catch, which closes the SmbFile and throws a new
     * FILE_STORAGE_FILE_NAME result carrying the caught message.
     */
    @NotNull
    private SmbFile buildFile(@NotNull String idAsPath, boolean checkFileName) throws ResultException {
        SmbFile file = null;
        try {
            file = new SmbFile(baseDirectory, idAsPath);
            if (checkFileName) {
                if (file.exists() || file.isDirectory()) {
                    throw new ResultException(Result.build(FILE_STORAGE_FILE_NAME)
                            .addParameter(getProviderName())
                            .addParameter(idAsPath)
                            .addParameter("File name already exists"));
                }
            } else {
                if (!file.exists() || !file.isFile() || !file.canRead()) {
                    throw new ResultException(Result.build(FILE_STORAGE_FILE_NAME)
                            .addParameter(getProviderName())
                            .addParameter(idAsPath)
                            .addParameter("File name does not exist or is not accessible"));
                }
            }
            return file;
        } catch (Exception ex) {
            if (file != null) {
                file.close();
            }
            throw new ResultException(Result.build(FILE_STORAGE_FILE_NAME, ex)
                    .addParameter(getProviderName())
                    .addParameter(idAsPath)
                    .addParameter(ex.getMessage()));
        }
    }

    public void retrieve(@NotNull StorageId storageId, @NotNull File outputFile) throws ResultException {
        try (final SmbFile smbFile = buildFile(storageId.getId(), false); final InputStream inputStream = smbFile.getInputStream()) {
            // copyInputStreamToFile creates missing parent folders of outputFile and replaces any
            // existing content.
            FileUtils.copyInputStreamToFile(inputStream, outputFile);
        } catch (IOException ex) {
            throw new ResultException(Result.build(FILE_STORAGE_COPY_CONTENT_INTO_FILE, ex)
                    .addParameter(getProviderName())
                    .addParameter(storageId.getId()));
        }
    }

    @Override
    public void retrieve(@NotNull StorageId storageId, @NotNull OutputStream outputStream) throws ResultException {
        try (final SmbFile smbFile = buildFile(storageId.getId(), false); final InputStream inputStream = smbFile.getInputStream()) {
            // IOUtils.copy leaves the caller's stream open; only the SMB side is closed here.
            IOUtils.copy(inputStream, outputStream);
        } catch (IOException ex) {
            throw new ResultException(Result.build(FILE_STORAGE_WRITE_CONTENT_INTO_STREAM, ex)
                    .addParameter(getProviderName())
                    .addParameter(storageId.getId()));
        }
    }

    @Override
    public BaseStreamingOutput retrieve(@NotNull StorageId storageId) throws ResultException {
        try (final SmbFile smbFile = buildFile(storageId.getId(), false); final SmbFileInputStream smbFileInputStream = new SmbFileInputStream(smbFile)) {
            return new MemoryStreamingOutput(smbFileInputStream, (int) smbFile.length());
        } catch (IOException ex) {
            throw new ResultException(Result.build(FILE_STORAGE_CREATE_CONTENT_STREAM)
                    .addParameter(getProviderName())
                    .addParameter(storageId.getId()));
        }
    }

    @Override
    public InputStream retrieveFile(@NotNull StorageId storageId) throws ResultException {
        try (final SmbFile smbFile = buildFile(storageId.getId(), false)) {
            return new MarkableSmbFileInputStream(smbFile);
        } catch (IOException ex) {
            throw new ResultException(Result.build(FILE_STORAGE_CREATE_CONTENT_STREAM)
                    .addParameter(getProviderName())
                    .addParameter(storageId.getId()));
        }
    }

    @Override
    public void create(@NotNull SessionId sessionId, @NotNull DocumentInfo documentInfo, @NotNull InputStream content, @NotNull String fileName) throws ResultException {
        final StorageId storageId = createUniqueId(sessionId, documentInfo);
        // A fresh id goes through store with isNew true, so a collision with an existing file
        // fails in buildFile instead of overwriting it.
        store(storageId, documentInfo, content, fileName, true);
    }

    @Override
    public void update(@NotNull StorageId storageId, @NotNull DocumentInfo documentInfo, @NotNull InputStream content, @NotNull String fileName) throws ResultException {
        // isNew false: the id must already name an existing, readable file, whose content is
        // replaced.
        store(storageId, documentInfo, content, fileName, false);
    }

    /**
     * Builds the parent path in the same SMB context and calls mkdirs only when it is missing. Any
     * failure is reported as a path access error naming the parent.
     */
    private void createDirectories(@NotNull SmbFile smbFile) throws ResultException {
        try (final SmbFile folder = new SmbFile(smbFile.getParent(), smbFile.getContext())) {
            if (!folder.exists()) {
                folder.mkdirs();
            }
        } catch (Exception ex) {
            throw new ResultException(Result.build(FILE_STORAGE_PATH_ACCESS_ERROR, ex)
                    .addParameter(getProviderName())
                    .addParameter("Unable to create parent folder '" + smbFile.getParent() + "'"));
        }
    }

    /**
     * With isNew, buildFile(..., true) makes sure an existing file is never overwritten; otherwise
     * the file must exist and is overwritten. The content stream is read to the end but not closed
     * here.
     */
    private void store(@NotNull StorageId storageId, @NotNull DocumentInfo documentInfo, @NotNull InputStream content, @NotNull String fileName, boolean isNew) throws ResultException {
        try (final SmbFile smbFile = buildFile(storageId.getId(), isNew)) {
            // Storage ids may contain slashes, so parent folders must exist before the output
            // stream is opened.
            createDirectories(smbFile);
            documentInfo.setStorageId(storageId);
            documentInfo.updateLastModified();

            // Turns the id into a single file name in the cache directory, e.g. "a/b/doc" becomes
            // "a-b-doc".
            final String temporaryName = Strings.CI.replace(documentInfo.getStorageId().getId(), "/", "-");
            File temporaryFile = cacheDirectory.createNamedTempFile(temporaryName);
            // Three resources are opened together; try-with-resources closes them in reverse order
            // (tee, SMB stream, local stream) after readFileInfo has run.
            try (FileOutputStream fileOutputStream = new FileOutputStream(temporaryFile);
                 final SmbFileOutputStream smbFileOutputStream = new SmbFileOutputStream(smbFile);
                 final TeeOutputStream teeOutputStream = new TeeOutputStream(smbFileOutputStream, fileOutputStream)) {
                // The tee writes each buffer to the SMB stream and then to the local file, so a
                // single pass over the content fills both. FileOutputStream has no buffer of its
                // own, so readFileInfo already sees the complete local copy while the streams are
                // still open.
                IOUtils.copy(content, teeOutputStream, bufferSize);
                readFileInfo(temporaryFile, documentInfo, fileName);
            } finally {
                // The finally block removes the local copy whether or not the copy or readFileInfo
                // failed.
                if (temporaryFile.exists()) {
                    FileUtils.deleteQuietly(temporaryFile);
                }
            }
        } catch (IOException ex) {
            throw new ResultException(Result.build(FILE_STORAGE_STORE_CONTENT, ex)
                    .addParameter(getProviderName())
                    .addParameter(storageId.getId()));
        }
    }

    /**
     * Downloads an existing share file into temporaryFile, replacing its content; buildFile with
     * false rejects ids that do not name a readable file.
     */
    private void makeLocalCopy(StorageId storageId, File temporaryFile) throws ResultException {
        try (final SmbFile smbFile = buildFile(storageId.getId(), false);
             FileOutputStream fileOutputStream = new FileOutputStream(temporaryFile);
             SmbFileInputStream smbFileInputStream = new SmbFileInputStream(smbFile)) {
            IOUtils.copy(smbFileInputStream, fileOutputStream);
        } catch (IOException ex) {
            throw new ResultException(Result.build(FILE_STORAGE_RETRIEVE_CONTENT, ex)
                    .addParameter(getProviderName())
                    .addParameter(storageId.getId()));
        }
    }

    /**
     * Metadata is read from a local download rather than from the share; the empty-id check
     * happens before any temp file is created.
     */
    public void updateMetadata(StorageId storageId, @NotNull DocumentInfo documentInfo) throws ResultException {
        if (storageId.isEmpty()) {
            throw new ResultException(Result.build(FILE_STORAGE_EMPTY_STORAGE_ID)
                    .addParameter(getProviderName()));
        }

        String temporaryName = Strings.CI.replace(storageId.getId(), "/", "-");
        File temporaryFile = cacheDirectory.createNamedTempFile(temporaryName);

        try {
            makeLocalCopy(storageId, temporaryFile);
            readMetadata(temporaryFile, documentInfo);
        } finally {
            if (temporaryFile.exists()) {
                FileUtils.deleteQuietly(temporaryFile);
            }
        }
    }

    public void remove(@Nullable StorageId storageId) throws ResultException {
        // A null id means nothing to remove.
        if (storageId == null) {
            return;
        }
        // Like every other operation, deletion goes through buildFile, so the id must name an
        // existing, readable file.
        try (final SmbFile smbFile = buildFile(storageId.getId(), false)) {
            smbFile.delete();
        } catch (SmbException ex) {
            throw new ResultException(Result.build(FILE_STORAGE_REMOVE_CONTENT, ex)
                    .addParameter(getProviderName())
                    .addParameter(storageId.getId()));
        }
    }

    @Override
    public void removeAll(@NotNull List<StorageId> storageIds) throws ResultException {
        // Ids are removed in list order, and the loop stops at the first failure; ids removed
        // before it stay removed.
        for (StorageId storageId : storageIds) {
            remove(storageId);
        }
    }

    @Override
    public void shutdown(boolean isClusterMode) {
        // In cluster mode the share and the base directory handle are left untouched.
        if (isClusterMode) {
            return;
        }
        try {
            if (baseDirectory != null) {
                if (baseDirectory.exists() && baseDirectory.isDirectory()) {
                    // listFiles returns only direct children. A CIFSException on any entry ends
                    // the loop, leaves the remaining entries in place and skips closing
                    // baseDirectory; the error is only logged.
                    final SmbFile[] smbFiles = baseDirectory.listFiles();
                    for (SmbFile smbFile : smbFiles) {
                        smbFile.delete();
                        smbFile.close();
                    }
                }
                baseDirectory.close();
            }
        } catch (CIFSException ex) {
            LOGGER.error("Unable to delete file storage folder content");
        }
    }

    /**
     * @inheritDoc
     */
    @Override
    @NotNull
    public String getProviderName() {
        return "SMB";
    }

    /**
     * @inheritDoc
     */
    @Override
    @Nullable
    public FileStorageClient<?, ?, ?> getClient() {
        // No separate client object backs this storage, so callers get null.
        return null;
    }

    @NotNull
    public HealthStatus probe(@NotNull StorageProviderCheck storageProviderCheck) {
        try {
            // Up only when the base directory is a directory that is both readable and writable.
            // An SmbException yields down with its message; a false check yields down with the
            // plain text below.
            if (baseDirectory.isDirectory() && baseDirectory.canRead() && baseDirectory.canWrite()) {
                return HealthStatus.createUp();
            }
        } catch (SmbException e) {
            return HealthStatus.createDown("SMB file storage is not accessible: " + e.getMessage());
        }
        return HealthStatus.createDown("SMB file storage is not accessible");
    }
}
