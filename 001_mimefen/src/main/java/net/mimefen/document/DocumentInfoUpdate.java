package net.mimefen.document;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import io.swagger.v3.oas.annotations.media.Schema;

import org.jetbrains.annotations.NotNull;

/**
 * Request body for renaming a document; unknown JSON fields are dropped instead of failing the
 * request.
 */
@Schema(name = "Document_FileUpdate", description = "Contains the update information for a document in the document storage")
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class DocumentInfoUpdate {

    /**
     * Both fields default to "" so the getters never return null unless a caller sets null.
     */
    private String parentDocumentId = "";
    private String fileName = "";

    /**
     * @return the file name of the document
     */
    @Schema(description = "File name for the document (without extension)", accessMode = Schema.AccessMode.READ_WRITE)
    @NotNull
    public String getFileName() {
        return fileName;
    }

    /**
     * @param documentName sets the file name of the document
     */
    public void setFileName(@NotNull String documentName) {
        this.fileName = documentName;
    }

    /**
     * @return the parent document id
     */
    @Schema(description = "The id of the parent document", accessMode = Schema.AccessMode.READ_ONLY)
    @NotNull
    public String getParentDocumentId() {
        return parentDocumentId;
    }

    /**
     * @param parentDocumentId sets the parent document id
     */
    public void setParentDocumentId(@NotNull String parentDocumentId) {
        this.parentDocumentId = parentDocumentId;
    }
}
