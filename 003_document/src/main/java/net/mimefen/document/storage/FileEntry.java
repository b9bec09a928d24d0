package net.mimefen.document.storage;

import java.io.File;

import org.jetbrains.annotations.NotNull;

/**
 * Represents an element of the local file cache.
 */
public class FileEntry {

    /**
     * File identifier in local file storage.
     */
    private final String etag;

    /**
     * The origin file object.
     */
    private final File file;

    /**
     * @param etag
     *         File identifier in local file storage.
     * @param file
     *         The origin file object.
     * @return <code>FileEntry</code> object.
     */
    public static FileEntry create(@NotNull final String etag, @NotNull final File file) {
        // Both values are stored as given without checks. The fields are final, so a changed etag
        // or file requires a new entry.
        return new FileEntry(etag, file);
    }

    /**
     * @param etag
     *         File identifier in local file storage.
     * @param file
     *         The origin file object.
     */
    private FileEntry(@NotNull final String etag, @NotNull final File file) {
        this.etag = etag;
        this.file = file;
    }

    /**
     * @return File identifier in local file storage.
     */
    @NotNull
    public String getEtag() {
        return etag;
    }

    /**
     * @return The origin file object.
     */
    @NotNull
    public File getFile() {
        return file;
    }
}
