package net.mimefen.directories;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.FileUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract representation of a directory
 */
abstract class AbstractDirectory implements Directory, AutoCloseable {

    /**
     * Keyed to the interface type, so every subclass logs under one logger name.
     */
    protected static final Logger LOGGER = LoggerFactory.getLogger(Directory.class);

    /**
     * Per instance, so generated names are unique only inside this directory. Prefix and number
     * are joined with no separator, e.g. "temp" and 0 give "temp0".
     */
    protected final AtomicInteger UNIQUE_FILE_ID = new AtomicInteger();

    protected File directory;

    /**
     * Called from the constructor before subclass fields are assigned, so an implementation must
     * not read its own instance fields. It may be called more than once.
     */
    @NotNull
    abstract String getDirectoryPrefix();

    @NotNull
    abstract String getFilePrefix();

    abstract void createdFile(@NotNull File file);

    /**
     * Create a directory
     *
     * @param baseDirectory base folder
     * @param suffix        suffix to tell this directory apart
     */
    public AbstractDirectory(@Nullable DirectoryEntry baseDirectory, @Nullable String suffix) {
        // A missing or non-directory base falls back to the system temp folder.
        if (baseDirectory != null && baseDirectory.getFile().isDirectory()) {
            directory = makeUnique(
                    new File(
                            baseDirectory.getFile(),
                            getDirectoryPrefix() + (suffix != null ? suffix : "")
                    )
            );
        } else {
            directory = buildFallbackDirectory(suffix);
        }
        // mkdirs() also returns false when the path already exists, which makeUnique tries to rule
        // out beforehand.
        if (!directory.mkdirs()) {
            LOGGER.error("Unable to create local directory '{}'", directory);
            directory = buildFallbackDirectory(suffix);
            directory.mkdirs();
        }
        if (!directory.canWrite()) {
            LOGGER.error("Local directory '{}' is not writable", directory);
            directory = buildFallbackDirectory(suffix);
            directory.mkdirs();
        }
        LOGGER.debug("Using local folder '{}' for thread '{}'", directory, suffix != null ? suffix : "");
    }

    /**
     * If a directory already exists, a numbered variant of it is searched until one does not exist.
     *
     * @param directory directory
     * @return directory that currently does not exist
     */
    @NotNull
    private File makeUnique(File directory) {
        // The path is free only at the time of the check. Example: "worker3" exists, so
        // "worker3.2" and then "worker3.3" are tried.
        if (!directory.exists()) {
            return directory;
        } else {
            File result;
            int i = 2;
            do {
                result = new File(directory.getPath() + "." + i);
                i++;
            } while (result.exists());
            return result;
        }
    }

    /**
     * Create the fallback directory in the system's temporary directory. In the event that a newly
     * created directory already exists, the directory concerned is modified until it no longer exists.
     *
     * @param suffix suffix to tell this directory apart
     * @return local directory
     */
    @NotNull
    private File buildFallbackDirectory(@Nullable String suffix) {
        File result = new File(
                new File(System.getProperty("java.io.tmpdir")), getDirectoryPrefix() + (suffix != null ? suffix : "")
        );
        return makeUnique(result);
    }

    /**
     * Create a temporary directory or file with a newly generated name
     *
     * @param isDirectory create directory
     * @param extension   file extension
     * @return temporary file or directory
     */
    @NotNull
    private File createTempEntry(boolean isDirectory, @Nullable String extension) {

        // The extension gets a dot only if it lacks one: "pdf" and ".pdf" both give "temp5.pdf",
        // and null gives "temp5".
        String fileName = getFilePrefix() +
                UNIQUE_FILE_ID.getAndIncrement() +
                (extension == null ? "" : (extension.startsWith(".") ? extension : "." + extension));

        return createNamedTempEntry(isDirectory, fileName);
    }

    /**
     * Create a temporary directory or file with the given name
     *
     * @param isDirectory create directory
     * @param fileName    name for the temporary file or directory
     * @return temporary file or directory
     */
    @NotNull
    private File createNamedTempEntry(boolean isDirectory, @NotNull String fileName) {
        File tempFile = new File(directory, fileName);
        // The path is reported before anything touches the disk, so it is recorded even if mkdirs
        // fails. Plain files are never created here; only the path is returned.
        createdFile(tempFile);
        if (isDirectory) {
            tempFile.mkdirs();
        }
        return tempFile;
    }

    // ##### PUBLIC ##### //

    /**
     * Create a temporary file
     *
     * @return temporary file
     */
    @NotNull
    public File createTempFile() {
        return createTempEntry(false, null);
    }

    /**
     * Create a temporary file with the given extension
     *
     * @param extension file extension
     * @return temporary file
     */
    @NotNull
    public File createTempFile(String extension) {
        return createTempEntry(false, extension);
    }

    /**
     * Create a temporary file with the given name
     *
     * @param fileName file name
     * @return temporary file
     */
    @NotNull
    public File createNamedTempFile(String fileName) {
        // Null falls back to a generated name. A given name is used as is and may reuse an
        // existing path.
        return fileName == null ? createTempFile() : createNamedTempEntry(false, fileName);
    }

    /**
     * Create a temporary directory
     *
     * @return temporary directory
     */
    @NotNull
    public File createTempDirectory() {
        return createTempEntry(true, null);
    }

    @Override
    public boolean isDirectory() {
        return directory.isDirectory();
    }

    @Override
    @NotNull
    public File getDirectory() {
        return directory;
    }

    /**
     * Deletes the whole tree, including any files handed out. Failures are only logged, so close
     * never throws.
     */
    @Override
    public void close() {
        try {
            if (directory != null && directory.isDirectory()) {
                FileUtils.deleteDirectory(directory);
            }
        } catch (IOException | SecurityException ex) {
            LOGGER.error("Unable to delete temporary directory {}", directory);
        }
    }
}
