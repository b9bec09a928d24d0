package net.mimefen.document;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;

import net.mimefen.id.SessionId;
import net.mimefen.ws.rest.document.id.DocumentId;

import org.jetbrains.annotations.NotNull;

/**
 * Key identifying a document within a session.
 */
public final class DocumentKey implements Serializable {

    /**
     * Session ID.
     */
    @JsonProperty("sessionId")
    private final SessionId sessionId;

    /**
     * Document ID.
     */
    @JsonProperty("documentId")
    private final DocumentId documentId;

    /**
     * Factory method for creating new DocumentKey instance.
     *
     * @param sessionId  Session ID.
     * @param documentId Document ID.
     *
     * @return New DocumentKey instance.
     */
    @JsonCreator
    public static DocumentKey create(@JsonProperty("sessionId") @NotNull SessionId sessionId,
                                     @JsonProperty("documentId") @NotNull DocumentId documentId) {
        // Jackson also builds keys through this factory, so both ids always come from the JSON
        // properties.
        return new DocumentKey(sessionId, documentId);
    }

    /**
     * Constructor.
     *
     * @param sessionId  Session ID.
     * @param documentId Document ID.
     */
    private DocumentKey(@NotNull SessionId sessionId, @NotNull DocumentId documentId) {
        this.sessionId = sessionId;
        this.documentId = documentId;
    }

    /**
     * Sesssion ID getter.
     *
     * @return Session ID.
     */
    @NotNull
    public SessionId getSessionId() {
        return sessionId;
    }

    /**
     * Document ID getter.
     *
     * @return Document ID.
     */
    @NotNull
    public DocumentId getDocumentId() {
        return documentId;
    }

    /**
     * Two keys are equal only when session and document ids both match; the same document id in
     * another session is a different key.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DocumentKey that = (DocumentKey) o;
        return Objects.equals(sessionId, that.sessionId) && Objects.equals(documentId, that.documentId);
    }

    /**
     * Built from the same two fields as equals, so equal keys hash alike in maps and sets.
     */
    @Override
    public int hashCode() {
        return Objects.hash(sessionId, documentId);
    }

}
