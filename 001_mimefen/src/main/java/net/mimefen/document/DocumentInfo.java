package net.mimefen.document;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.databind.JsonNode;

import jakarta.ws.rs.core.MediaType;

import java.io.File;
import java.io.Serializable;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import net.mimefen.document.storage.LocalStorageId;
import net.mimefen.document.storage.StorageId;
import net.mimefen.password.IPasswordExtended;
import net.mimefen.password.PasswordExtended;
import net.mimefen.pdf.trailer.RecipientEntry;
import net.mimefen.result.Result;
import net.mimefen.server.worker.converter.FileTypeGroup;
import net.mimefen.server.worker.converter.FileTypeMapper;
import net.mimefen.ws.rest.document.id.DocumentId;
import net.mimefen.ws.rest.document.id.HistoryId;
import net.mimefen.ws.rest.document.id.RefDocumentId;
import net.mimefen.ws.rest.exception.ExceptionBean;
import net.mimefen.ws.rest.exception.WebserviceException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * If a file gets uploaded or staged, these informations will be persisted in the document storage.
 */
@JsonPropertyOrder({"documentId", "parentDocumentId", "useHistory", "storageId", "fileTypeId", "fileTypeGroups", "fileMimeType", "fileName", "fileExtension", "filePath", "fileSize", "fileLastModified", "fileOperation", "recipients", "passwords", "error", "metadata"})
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, fieldVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public class DocumentInfo implements IDocumentInfo, Serializable {

    // Shared by all instances; the class holds no per-document logger state.
    protected static final Logger LOGGER = LoggerFactory.getLogger(DocumentInfo.class);

    private StorageId storageId;
    private String fullQualifiedId = "";
    private String parentDocumentId = "";
    // Set when the object is built, in GMT, so a document that never calls updateLastModified
    // reports its creation time as its last change.
    private ZonedDateTime lastModifiedDate = ZonedDateTime.now(ZoneId.of("GMT"));

    private int fileTypeId;
    private EnumSet<FileTypeGroup> fileTypeGroups;
    // Default kept whenever a null mime type is given, because the setters ignore null.
    private String fileMimeType = "application/octet-stream";
    private String filePath = "";
    private String fileName = "";
    private String fileExtension = "";
    private long fileSize = 0;
    private boolean useHistory = true;
    private String operation = "";
    // Never null: the constructor default stays unless a non-null value is set.
    private IPasswordExtended password = new PasswordExtended();
    private List<RecipientEntry> recipients;
    // Starts as success; callers replace it only when the document carries a failure.
    private ExceptionBean error = new ExceptionBean(Result.SUCCESS);
    private JsonNode metadata;

    /**
     * @param newDocumentId  is the target of the http response
     * @param parentDocumentInfo is the source document
     * @return the static factory to create a new document out of the parent
     */
    public static DocumentInfo createResponse(DocumentId newDocumentId, DocumentInfo parentDocumentInfo) {
        // The copied password object is the parent's own instance, not a copy, so both documents
        // share it.
        DocumentInfo documentInfo = new DocumentInfo(newDocumentId);

        documentInfo.setUseHistory(parentDocumentInfo.useHistory);
        // The parent link is the parent's full id, history part included, not its bare document
        // id.
        documentInfo.setParentDocumentId(parentDocumentInfo.fullQualifiedId);
        documentInfo.setPasswords(parentDocumentInfo.password);

        return documentInfo;
    }

    /**
     * @param file              containing the understandable file content (already extracted)
     * @param displayFileName a modified display name of the archive.
     * @return The temporary in memory document info (without history and document id, take care of the file).
     */
    @NotNull
    public static DocumentInfo createTemporaryArchive(@NotNull File file, @NotNull String displayFileName) {
        final DocumentInfo documentInfo = new DocumentInfo();
        // Assigned directly; the document is temporary and keeps no history.
        documentInfo.useHistory = false;
        // A random UUID without hyphens gives a 32-character hex id, so it needs no DocumentId
        // parsing.
        documentInfo.setFullQualifiedId(UUID.randomUUID().toString().replace("-", ""));
        documentInfo.setFileTypeId(FileTypeMapper.FI_ZIP);
        documentInfo.setFileTypeGroups("ARCHIVE");
        // Only the last extension is split off: "report.tar.gz" gives name "report.tar" and
        // extension "gz".
        documentInfo.setFileName(FilenameUtils.removeExtension(displayFileName));
        documentInfo.setFileExtension(FilenameUtils.getExtension(displayFileName));
        // The path is the extracted file's location, which may differ from the display name.
        documentInfo.setFilePath(file.getAbsolutePath());
        documentInfo.setFileSize(FileUtils.sizeOf(file));
        documentInfo.updateLastModified();
        documentInfo.setMimeType(MediaType.valueOf("application/zip"));
        return documentInfo;
    }

    public DocumentInfo() {
        super();
    }

    /**
     * @param documentId fully qualified document id
     */
    @JsonCreator
    public DocumentInfo(@JsonProperty("documentId") @Nullable String documentId) {
        super();
        // Null or empty input leaves the id empty. Otherwise the id is parsed and stored in its
        // normalized full form, and a malformed id throws from parse, aborting deserialization.
        this.fullQualifiedId = StringUtils.isEmpty(documentId) ? "" : RefDocumentId.parse(documentId).getFullId();
    }

    /**
     * @param documentId fully qualified document id
     */
    public DocumentInfo(@NotNull DocumentId documentId) {
        this.fullQualifiedId = documentId.getFullId();
    }

    /**
     * @return the parsed document id
     */
    @JsonIgnore
    @NotNull
    public DocumentId getDocument() {
        // Throws like parse does when the stored id is empty or malformed; getDocumentId and
        // getHistoryId catch that instead.
        return RefDocumentId.parse(getFullQualifiedId());
    }

    /**
     * @return the full qualified document id (includes history id and type)
     */
    @JsonProperty("documentId")
    @NotNull
    public String getFullQualifiedId() {
        return fullQualifiedId.isEmpty() ? "" : fullQualifiedId;
    }

    /**
     * @param fullQualifiedId sets the full qualified document id
     */
    public void setFullQualifiedId(@Nullable String fullQualifiedId) {
        // Null is ignored so the current id, possibly the empty default, survives partial updates.
        if (fullQualifiedId == null) {
            return;
        }
        this.fullQualifiedId = fullQualifiedId;
    }

    /**
     * @return the id of the current document without history changes
     */
    @JsonIgnore
    @Override
    @NotNull
    public String getDocumentId() {
        try {
            // Returns "" instead of throwing when the id is empty or unparsable.
            return RefDocumentId.parse(getFullQualifiedId()).getId();
        } catch (WebserviceException ex) {
            return "";
        }
    }

    /**
     * @return the id of the current history edition
     */
    @JsonIgnore
    public int getHistoryId() {
        try {
            final HistoryId historyId = RefDocumentId.parse(getFullQualifiedId()).getHistoryId();
            // A parsed id without a history part counts as the first edition, 1.
            if (!historyId.isSet()) {
                return 1;
            }
            return historyId.getId();
        } catch (WebserviceException ex) {
            // 0 marks an id that could not be parsed, never a real edition.
            return 0;
        }
    }

    /**
     * @return the ID of the parent document
     */
    @Override
    @JsonProperty("parentDocumentId")
    @NotNull
    public String getParentDocumentId() {
        return parentDocumentId == null ? "" : parentDocumentId;
    }

    /**
     * @param parentId sets the parent id
     */
    public void setParentDocumentId(@Nullable String parentId) {
        if (parentId == null) {
            return;
        }
        this.parentDocumentId = parentId;
    }

    /**
     * @param includeHistory the history will be included
     * @return the file size of the document
     */
    @Override
    public long getDiskUsage(final boolean includeHistory) {
        // The same recorded size is returned for either flag value.
        return this.fileSize;
    }

    /**
     * @return the reference on the storage
     */
    @JsonProperty("storageId")
    @NotNull
    public StorageId getStorageId() {
        // When no storage is set, a new local storage id is created on each call and not stored,
        // so repeated calls need not agree.
        return storageId == null ? LocalStorageId.create() : storageId;
    }

    /**
     * @param storageId sets the reference on the storage
     */
    public void setStorageId(@NotNull StorageId storageId) {
        this.storageId = storageId;
    }

    /**
     * @return the file on the disk
     */
    @Override
    @JsonIgnore
    @NotNull
    public File getFile() {
        // Mirrors getStorageId: the file path is the storage id, falling back to a newly created
        // local id.
        return storageId == null ? new File(LocalStorageId.create().getId()) : new File(storageId.getId());
    }

    /**
     * @param ifModifiedSince the date as the epoch timstamp
     * @return whether the document has been changed (not modified)
     */
    @Override
    @JsonIgnore
    public boolean isNotModified(final long ifModifiedSince) {
        // Zero or negative means no timestamp was given, so the document is always treated as
        // modified.
        if (ifModifiedSince <= 0) {
            return false;
        }
        final Instant modifiedSince = Instant.ofEpochMilli(ifModifiedSince);
        // Truncated to whole seconds because the header value has second precision. With a last
        // change at 1000.7 s, that is 1000 s, so ifModifiedSince 1000000 ms gives true and 999999
        // ms gives false.
        final Instant lastModified = Instant.ofEpochSecond(this.lastModifiedDate.toEpochSecond());
        return lastModified.equals(modifiedSince) || lastModified.isBefore(modifiedSince);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @JsonIgnore
    @NotNull
    public Date getLastModifiedDate() {
        return new Date(lastModifiedDate.toInstant().toEpochMilli());
    }

    /**
     * @return the last modified date in RFC 1123 format
     */
    @JsonGetter("fileLastModified")
    @NotNull
    public String getFileLastModified() {
        // RFC 1123 holds whole seconds only, so the fraction is lost when this value is stored and
        // read back.
        return lastModifiedDate.format(DateTimeFormatter.RFC_1123_DATE_TIME);
    }

    /**
     * @param lastModifiedDate sets the last modified date in RFC 1123 format
     */
    @JsonSetter("fileLastModified")
    public void setFileLastModified(@Nullable final String lastModifiedDate) {
        if (lastModifiedDate == null) {
            return;
        }
        // Throws DateTimeParseException for text that is not RFC 1123; null keeps the current
        // date.
        this.lastModifiedDate = ZonedDateTime.parse(lastModifiedDate, DateTimeFormatter.RFC_1123_DATE_TIME);
    }

    /**
     * called when the disk content of the document has changed
     */
    @JsonIgnore
    public void updateLastModified() {
        this.lastModifiedDate = ZonedDateTime.now(ZoneId.of("GMT"));
    }

    /**
     * @return the converted media type
     */
    @Override
    @JsonIgnore
    @NotNull
    public MediaType getMediaType() {
        try {
            // Parsing the stored string can fail because it is set as free text from JSON.
            return MediaType.valueOf(fileMimeType);
        } catch (final IllegalArgumentException ex) {
            // Unparsable mime types are served as a generic binary stream instead of failing.
            return MediaType.APPLICATION_OCTET_STREAM_TYPE;
        }
    }

    /**
     * @return the generated mime type
     */
    @JsonProperty("fileMimeType")
    @NotNull
    public String getFileMimeType() {
        return this.fileMimeType != null ? this.fileMimeType : "application/octet-stream";
    }

    /**
     * @param fileMimeType sets the generated mime type
     */
    @JsonSetter
    public void setFileMimeType(@Nullable String fileMimeType) {
        if (fileMimeType == null) {
            return;
        }
        this.fileMimeType = fileMimeType;
    }

    /**
     * @param mimeType sets the generated mime type (use only mime type without additional informations)
     */
    @JsonIgnore
    public void setMimeType(@Nullable MediaType mimeType) {
        if (mimeType == null) {
            return;
        }
        // Stored in string form, parameters included, and read back through getMediaType.
        this.fileMimeType = mimeType.toString();
    }

    /**
     * @return the full file name including the path
     */
    @Override
    @JsonIgnore
    @NotNull
    public String getFullFileNameWithPath() {
        // Without a path this is just the file name; "dir" with "report.pdf" gives the platform
        // path of dir/report.pdf.
        return StringUtils.isEmpty(this.filePath) ? getFullFileName() : new File(this.filePath, getFullFileName()).getPath();
    }

    /**
     * @return the full file name without version and changes
     */
    @Override
    @JsonIgnore
    @NotNull
    public String getFullFileName() {
        // An empty name gives "" even when an extension is set; "report" and "pdf" give
        // "report.pdf", "report" alone stays "report".
        return StringUtils.isEmpty(this.fileName) ? "" : this.fileName + (StringUtils.isEmpty(this.fileExtension) ? "" : "." + this.fileExtension);
    }

    /**
     * @return the stripped file name without path and extension
     */
    @Override
    @JsonProperty("fileName")
    @NotNull
    public String getFileName() {
        return this.fileName == null ? "" : this.fileName;
    }

    /**
     * @param fileName sets stripped file name without path and extension
     */
    public void setFileName(@Nullable String fileName) {
        if (fileName == null) {
            return;
        }
        this.fileName = fileName;
    }

    /**
     * @return the file extension
     */
    @Override
    @JsonProperty("fileExtension")
    @NotNull
    public String getFileExtension() {
        return this.fileExtension == null ? "" : this.fileExtension;
    }

    /**
     * @param extension sets the file extension
     */
    public void setFileExtension(@Nullable String extension) {
        if (extension == null) {
            return;
        }
        this.fileExtension = extension;
    }

    /**
     * @return the path to the file
     */
    @JsonProperty("filePath")
    @NotNull
    public String getFilePath() {
        return this.filePath == null ? "" : this.filePath;
    }

    /**
     * @param filePath sets path to the file
     */
    public void setFilePath(@Nullable String filePath) {
        if (filePath == null) {
            return;
        }
        this.filePath = filePath;
    }

    /**
     * @return the size of the file
     */
    @Override
    @JsonProperty("fileSize")
    public long getFileSize() {
        return this.fileSize;
    }

    /**
     * @param fileSize sets the size of the file on disk
     */
    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    /**
     * @return the current history view is activated
     */
    @Override
    @JsonProperty("useHistory")
    public boolean isUseHistory() {
        return useHistory;
    }

    /**
     * @param useHistory whether the document has a history
     */
    public void setUseHistory(boolean useHistory) {
        this.useHistory = useHistory;
    }

    /**
     * @return the file type id
     */
    @JsonProperty("fileTypeId")
    public int getFileTypeId() {
        return this.fileTypeId;
    }

    /**
     * @param fileTypeId sets the file type id
     */
    public void setFileTypeId(int fileTypeId) {
        this.fileTypeId = fileTypeId;
    }

    /**
     * @return the names of all file type groups of the file, comma separated
     */
    @JsonProperty("fileTypeGroups")
    @NotNull
    public String getFileTypeGroups() {
        if (fileTypeGroups == null) {
            return "";
        }
        // Names joined by commas without spaces, the form the String setter takes back from JSON.
        return fileTypeGroups.stream().map(Enum::name).collect(Collectors.joining(","));
    }

    /**
     * @param fileTypeGroup the file type group to look for
     *
     * @return true if the file belongs to the given file type group
     */
    public boolean hasFileTypeGroup(final @NotNull FileTypeGroup fileTypeGroup) {
        if (fileTypeGroups == null) {
            return false;
        }
        return fileTypeGroups.contains(fileTypeGroup);
    }

    /**
     * @param fileTypeGroups sets the file type groups
     */
    @JsonIgnore
    public void setFileTypeGroups(@NotNull EnumSet<FileTypeGroup> fileTypeGroups) {
        this.fileTypeGroups = fileTypeGroups;
    }

    /**
     * @param fileTypeGroups sets the file type groups from their string form
     */
    public void setFileTypeGroups(@Nullable String fileTypeGroups) {
        if (fileTypeGroups == null) {
            return;
        }
        // The conversion to an EnumSet is left to FileTypeGroup.fromString.
        this.fileTypeGroups = FileTypeGroup.fromString(fileTypeGroups);
    }

    /**
     * @return the operation
     */
    @JsonProperty("fileOperation")
    @NotNull
    public String getOperation() {
        return operation;
    }

    /**
     * @param operation sets the operation
     */
    public void setOperation(@Nullable String operation) {
        if (operation == null) {
            return;
        }
        this.operation = operation;
    }

    /**
     * @return the recipients of the PDF document or null
     */
    @JsonProperty("recipients")
    @Nullable
    public List<RecipientEntry> getRecipients() {
        return recipients;
    }

    /**
     * @param recipients sets the recipients
     */
    public void setRecipients(@Nullable List<RecipientEntry> recipients) {
        this.recipients = recipients;
    }

    /**
     * @return all password related to the document
     */
    @Override
    @JsonProperty("passwords")
    @NotNull
    public IPasswordExtended getPasswords() {
        return password;
    }

    /**
     * @param password sets all password related to the document
     */
    public void setPasswords(@Nullable IPasswordExtended password) {
        if (password == null) {
            return;
        }
        // Null is ignored so a document never loses its password object.
        this.password = password;
    }

    /**
     * @return related exception or success if not relevant
     */
    @JsonProperty("error")
    @NotNull
    public ExceptionBean getError() {
        return error;
    }

    /**
     * @param error sets the related exception or success if not relevant
     */
    public void setError(@NotNull ExceptionBean error) {
        this.error = error;
    }

    /**
     * @return the json metadata or null
     */
    @JsonProperty("metadata")
    @Nullable
    public JsonNode getMetadata() {
        return metadata;
    }

    /**
     * @param metadata sets the metadata (must be json)
     */
    public void setMetadata(@Nullable JsonNode metadata) {
        this.metadata = metadata;
    }

}
