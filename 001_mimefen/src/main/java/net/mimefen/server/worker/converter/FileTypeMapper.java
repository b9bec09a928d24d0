package net.mimefen.server.worker.converter;

import jakarta.ws.rs.core.MediaType;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maps internal file type ids to entries read from a properties file, with lookup by id, extension
 * or media type.
 */
public class FileTypeMapper {
    /**
     * Default file type for unknown types.
     */
    public static final FileTypeEntry UNKNOWN = new FileTypeEntry(1999, "FI_UNKNOWN");

    /**
     * Internal file type number for Text mail.
     */
    public static final int FI_TEXTMAIL = 1132;

    /**
     * Internal file type number for TNEF.
     */
    public static final int FI_TNEF = 1197;

    /**
     * Internal file type number for text files.
     */
    public static final int FI_TEXT_PLAIN = 4022;

    /**
     * Internal file type number for XML.
     */
    public static final int FI_XML = 1150;

    /**
     * Internal file type number for Unicode text.
     */
    public static final int FI_UNICODE = 4003;

    /**
     * Internal file type number for SVG.
     */
    public static final int FI_SVG = 2233;

    /**
     * Internal file type number for HEIC.
     */
    public static final int FI_HEIC = 900;

    /**
     * Internal file type number for XLST.
     */
    public static final int FI_XLST = 901;

    /**
     * Internal file type number for BMP.
     */
    public static final int FI_BMP = 1500;

    /**
     * Internal file type number for TIFF.
     */
    public static final int FI_TIFF = 1501;

    /**
     * Internal file type number for PCX.
     */
    public static final int FI_PCX = 1502;

    /**
     * Internal file type number for GIF.
     */
    public static final int FI_GIF = 1503;

    /**
     * Internal file type number for TARGA.
     */
    public static final int FI_TARGA = 1512;

    /**
     * Internal file type number for OS2DIB.
     */
    public static final int FI_OS2DIB = 1514;

    /**
     * Internal file type number for WINDOWSICON.
     */
    public static final int FI_WINDOWSICON = 1515;

    /**
     * Internal file type number for WINDOWSCURSOR.
     */
    public static final int FI_WINDOWSCURSOR = 1516;

    /**
     * Internal file type number for JPEGFIF.
     */
    public static final int FI_JPEGFIF = 1535;

    /**
     * Internal file type number for OS2WARPBMP.
     */
    public static final int FI_OS2WARPBMP = 1551;

    /**
     * Internal file type number for ENHWINDOWSMETA.
     */
    public static final int FI_ENHWINDOWSMETA = 1564;

    /**
     * Internal file type number for PNG.
     */
    public static final int FI_PNG = 1574;

    /**
     * Internal file type number for PBM.
     */
    public static final int FI_PBM = 1588;

    /**
     * Internal file type number for PGM.
     */
    public static final int FI_PGM = 1589;

    /**
     * Internal file type number for PPM.
     */
    public static final int FI_PPM = 1590;

    /**
     * Internal file type number for PROGRESSIVEJPEG.
     */
    public static final int FI_PROGRESSIVEJPEG = 1599;

    /**
     * Internal file type number for BMP5.
     */
    public static final int FI_BMP5 = 1602;

    /**
     * Internal file type number for OS2V2BMP.
     */
    public static final int FI_OS2V2BMP = 1639;

    /**
     * Internal file type number for JPEG2000.
     */
    public static final int FI_JPEG2000 = 1646;

    /**
     * Internal file type number for JPEG2000JPX.
     */
    public static final int FI_JPEG2000JPX = 1659;

    /**
     * Internal file type number for JPEGXR.
     */
    public static final int FI_JPEGXR = 1660;

    /**
     * Internal file type number for JPEG2000JPM.
     */
    public static final int FI_JPEG2000JPM = 1661;

    /**
     * Internal file type number for JPEG2000J2K.
     */
    public static final int FI_JPEG2000J2K = 1662;

    /**
     * Internal file type number for JPEG2000JP2.
     */
    public static final int FI_JPEG2000JP2 = 1663;

    /**
     * Internal file type number for ISOBASEMEDIAFILE.
     */
    public static final int FI_ISOBASEMEDIAFILE = 1723;

    /**
     * Internal file type number for WEBP.
     */
    public static final int FI_WEBP = 2272;

    /**
     * Internal file type number for ZIP files.
     */
    public static final int FI_ZIP = 1802;

    /**
     * Default file type entry.
     */
    public static final FileTypeEntry DEFAULT = new FileTypeEntry(1995, "DEFAULT");

    /**
     * Internal file type number for PDF.
     */
    static public final int FI_PDF = 1557;
    /**
     * Further internal file type number for PDF.
     */
    private static final int FI_PDFA = 1655;
    /**
     * Further internal file type number for PDF.
     */
    private static final int FI_PDFA_2 = 1656;

    /**
     * Logger.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(FileTypeMapper.class);

    /**
     * HashMap has no order, so the extension and media type searches return whichever matching
     * entry iteration reaches first.
     */
    private final Map<Integer, FileTypeEntry> fileTypeMap = new HashMap<>();

    public static final String GROUP_ARCHIVE = "ARCHIVE";
    public static final String GROUP_IMAGE = "IMAGE";

    /**
     * Error at construction detected?
     */
    private boolean hasError = false;

    /**
     * Access mapping file.
     *
     * @param mappingFile Mapping file that will be read.
     */
    public FileTypeMapper(@NotNull File mappingFile) {
        // A missing or unreadable file does not throw. It sets hasError and leaves the map empty,
        // so every id lookup returns a default entry.
        readMappingFile(mappingFile);
    }

    /**
     * Has error after construction or mapping access?
     *
     * @return true = error.
     */
    public boolean hasError() {
        return hasError;
    }

    /**
     * Three ids count as PDF: FI_PDF and two further private PDF ids.
     */
    public static boolean isPDF(int fileTypeId) {
        return ((fileTypeId == FI_PDF) || (fileTypeId == FI_PDFA) || (fileTypeId == FI_PDFA_2));
    }

    /**
     * Substring test on a comma-joined group string, so "IMAGE,ARCHIVE" matches, as does any group
     * name containing ARCHIVE.
     */
    public static boolean isArchive(String fileTypeGroups) {
        return fileTypeGroups.contains(GROUP_ARCHIVE);
    }

    public static boolean isImage(String fileTypeGroups) {
        return fileTypeGroups.contains(GROUP_IMAGE);
    }

    @NotNull
    private static FileTypeEntry getDefault(int fileTypeID) {
        // Keeps the requested id but uses the name DEFAULT, application/octet-stream, no extension
        // and no groups.
        return new FileTypeEntry(fileTypeID, "DEFAULT");
    }

    private void dump() {
        LOGGER.debug("File type mappings:");
        for (Map.Entry<Integer, FileTypeEntry> entry : this.fileTypeMap.entrySet()) {
            FileTypeMapper.LOGGER.debug(
                    "   {}: name={}, mime-type={}, extension={}, group={}",
                    entry.getValue().getFileTypeId(),
                    entry.getValue().getName(),
                    entry.getValue().getMediaType(),
                    entry.getValue().getExtension(),
                    entry.getValue().getGroupsAsString());
        }
    }


    /**
     * Read information from mapping file.
     *
     * @param mappingFile Mapping file to be parsed and stored in internal map.
     */
    private void readMappingFile(@NotNull File mappingFile) {
        try (FileInputStream fileInputStream = new FileInputStream(mappingFile)) {
            Properties properties = new Properties();
            properties.load(fileInputStream);

            // Each entry is id=name;mime-type;extension;groups with an optional trailing //
            // comment, e.g. 1574=PNG;image/png;png;IMAGE. If an id appears twice in the file,
            // Properties keeps the last one.
            for (Object k : properties.keySet()) {
                if (!(k instanceof String)) {
                    continue;
                }
                String key = (String) k;
                String value = properties.getProperty(key);
                if ((value == null) || (value.isEmpty())) {
                    continue;
                }
                // Everything from the first "//" on is dropped, even inside a field.
                value = value.replaceAll("//.*", "").trim();
                // Missing trailing fields become empty strings, and fields after the fourth are
                // ignored.
                String[] valueList = value.split(";");

                String formatName = (valueList.length >= 1) ? valueList[0] : "";
                String mimeType = (valueList.length >= 2) ? valueList[1] : "";
                String extension = (valueList.length >= 3) ? valueList[2] : "";
                String groups = (valueList.length >= 4) ? valueList[3] : "";

                // Non-numeric keys and the key 0 are skipped.
                int fileTypeId = NumberUtils.toInt(key, 0);
                if (fileTypeId == 0) {
                    continue;
                }
                FileTypeEntry fileTypeEntry = new FileTypeEntry(fileTypeId, formatName, mimeType, extension, groups);
                this.fileTypeMap.put(fileTypeId, fileTypeEntry);
            }
            if (LOGGER.isDebugEnabled()) {
                this.dump();
            }
        } catch (IOException ex) {
            // The error is only flagged, not logged, so callers must check hasError().
            this.hasError = true;
        }
    }

    @NotNull
    public FileTypeEntry findFileType(int fileTypeId) {
        FileTypeEntry fileTypeEntry = this.fileTypeMap.get(fileTypeId);
        if (fileTypeEntry == null) {
            return getDefault(fileTypeId);
        }
        // Returns a new copy on each call, so changes to its group set never reach the stored
        // entry.
        return fileTypeEntry.getEntry();
    }

    @Nullable
    public FileTypeEntry findFileType(@Nullable String fileExtension) {
        if ((fileExtension == null) || (fileExtension.isEmpty())) {
            return null;
        }
        // ".pdf" and ".tar.gz" are reduced to the part after the last dot ("pdf", "gz"). Input
        // without a leading dot, such as "report.pdf", is compared whole and matches no plain
        // extension.
        fileExtension = fileExtension.startsWith(".")      // Was a file name or extension?
                ? FilenameUtils.getExtension(fileExtension)     // Linux/Windows handling for last name part.
                : fileExtension;

        // Search in values
        for (FileTypeEntry fileTypeEntry : fileTypeMap.values()) {
            if (fileTypeEntry.getExtension().equalsIgnoreCase(fileExtension)) {
                // Returns the stored entry itself, unlike the id lookup, which returns a copy.
                return fileTypeEntry;
            }
        }
        return null;
    }

    @Nullable
    public FileTypeEntry findFileType(@Nullable MediaType mediaType) {
        if (mediaType == null) {
            return null;
        }
        for (FileTypeEntry fileTypeEntry : fileTypeMap.values()) {
            if (mediaType.isCompatible(fileTypeEntry.getMediaType())) {
                return fileTypeEntry;
            }
        }
        return null;
    }

}
