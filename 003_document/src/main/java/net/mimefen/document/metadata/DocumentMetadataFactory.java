package net.mimefen.document.metadata;

import java.lang.reflect.Constructor;

import net.mimefen.directories.Directory;
import net.mimefen.document.DocumentInfo;
import net.mimefen.result.Error;
import net.mimefen.result.Result;
import net.mimefen.result.ResultException;
import net.mimefen.server.worker.converter.FileTypeGroup;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Factory class for creating document metadata readers.
 * <p>
 * Supported types are:
 * <ul>
 * <li>{@link MetadataType#PDF} - Reads metadata from PDF files.
 * <li>{@link MetadataType#IMAGE} - Reads metadata from image files.
 * <li>{@link MetadataType#ARCHIVE} - Reads metadata from archive files.
 * </ul>
 */
public class DocumentMetadataFactory {


    /**
     * Collection of acceptable document metadata readers.
     */
    public enum MetadataType {

        /**
         * Reads metadata from PDF files.
         */
        PDF("net.mimefen.document.metadata.PdfMetadata", true),

        /**
         * Reads metadata from image files.
         */
        IMAGE("net.mimefen.document.metadata.ImageMetadata", false),

        /**
         * Reads metadata from archive files.
         */
        ARCHIVE("net.mimefen.document.metadata.ArchiveMetadata", false);

        /**
         * Fully qualified class name of the metadata reader.
         */
        private final String className;

        /**
         * True if the reader class consumes a temporary folder.
         */
        private final boolean supportsDirectory;

        MetadataType(String className, boolean supportsDirectory) {
            this.className = className;
            this.supportsDirectory = supportsDirectory;
        }

        /**
         * Instantiates the corresponding <code>DocumentMetadata</code> implementation.
         *
         * @param directory
         *         Directory where temporary files can be stored.
         * @return Instance of <code>DocumentMetadata</code>.
         * @throws ResultException Unable to create metadata reader instance.
         */
        @NotNull
        public DocumentMetadata createInstance(
                @Nullable Directory directory
        )
                throws ResultException {
            try {
                // The reader class is loaded by name at call time, so a missing or renamed class
                // shows up only when this runs.
                Class<?> clazz = Class.forName(className);

                // The Directory constructor is used only when the type declares support and a
                // directory is given. Otherwise the public no-arg constructor is required, so a
                // directory-aware reader must offer both.
                if (supportsDirectory && directory != null) {
                    Constructor<?> constructor = clazz.getConstructor(Directory.class);
                    return (DocumentMetadata) constructor.newInstance(directory);
                }

                return (DocumentMetadata) clazz.getConstructor().newInstance();
            } catch (Exception ex) {
                throw new ResultException(
                        Result
                                .build(Error.INTERNAL_ERROR, ex)
                                .replaceDefaultMessage("Unable to create metadata reader instance")
                );
            }
        }
    }

    /**
     * Instantiates the corresponding <code>DocumentMetadata</code> implementation for a given document.
     *
     * @param documentInfo
     *         Document information object.
     * @param directory
     *         Directory where temporary files can be stored.
     * @return Instance of <code>DocumentMetadata</code> or null.
     * @throws ResultException Unable to create metadata reader instance.
     */
    @Nullable
    public static DocumentMetadata createInstanceExt(
            @NotNull DocumentInfo documentInfo,
            @Nullable Directory directory
    )
            throws ResultException {
        // Null means no reader exists for the document's type groups; the caller treats that as
        // "no metadata", not as an error.
        final MetadataType type = getMetadataType(documentInfo);

        if (type == null) {
            return null;
        }

        return type.createInstance(directory);
    }

    /**
     * Detects the metadata reader type for a given file type.
     *
     * @param documentInfo
     *         Document information object.
     * @return Metadata reader type or null.
     */
    @Nullable
    private static MetadataType getMetadataType(@NotNull DocumentInfo documentInfo) {
        // Order matters: a document in several groups gets the first match, so PDF wins over
        // IMAGE, and IMAGE wins over ARCHIVE.
        if (documentInfo.hasFileTypeGroup(FileTypeGroup.PDF)) {
            return MetadataType.PDF;
        }

        if (documentInfo.hasFileTypeGroup(FileTypeGroup.IMAGE)) {
            return MetadataType.IMAGE;
        }

        if (documentInfo.hasFileTypeGroup(FileTypeGroup.ARCHIVE)) {
            return MetadataType.ARCHIVE;
        }

        return null;
    }
}
