package net.mimefen.document;

import jakarta.ws.rs.core.MediaType;

import java.io.File;
import java.util.Date;

import net.mimefen.password.IPasswordExtended;

import org.jetbrains.annotations.NotNull;

/**
 * Read access to a stored document's metadata. Getters marked NotNull return "" or a default
 * instead of null. isNotModified takes epoch milliseconds, and getDocumentId leaves out the
 * history part of the full id.
 */
public interface IDocumentInfo {

    /**
     * @return the id of the current document without history changes
     */
    @NotNull
    String getDocumentId();

    /**
     * @return the id of the parent document
     */
    @NotNull
    String getParentDocumentId();

    /**
     * @return the file on the disk
     */
    @NotNull
    File getFile();

    /**
     * @return the stripped file name without path and extension
     */
    @NotNull
    String getFileName();

    /**
     * @return the full file name including the path
     */
    @NotNull
    String getFullFileNameWithPath();

    /**
     * @return the full file name without version and changes
     */
    @NotNull
    String getFullFileName();

    /**
     * @return the file extension
     */
    @NotNull
    String getFileExtension();

    /**
     * @return the size of the file
     */
    long getFileSize();

    /**
     * @param includeHistory the history will be included
     * @return the file size of the document on disk
     */
    long getDiskUsage(final boolean includeHistory);

    /**
     * @param ifModifiedSince the date as the epoch timstamp
     * @return whether the document has been changed (not modified)
     */
    boolean isNotModified(final long ifModifiedSince);

    /**
     * @return the last modified date
     */
    @NotNull
    Date getLastModifiedDate();

    /**
     * @return the converted media type
     */
    @NotNull
    MediaType getMediaType();

    /**
     * @return all password related to the document
     */
    @NotNull
    IPasswordExtended getPasswords();

    /**
     * @return the current history view is activated
     */
    boolean isUseHistory();

}
