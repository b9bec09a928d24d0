package net.mimefen.document.storage;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;

import net.mimefen.id.SessionId;
import net.mimefen.ws.rest.document.id.DocumentId;
import net.mimefen.ws.rest.document.id.RefDocumentId;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The JSON carries a "type" property naming the subtype, "local" or "noop"; both are read as a
 * LocalStorageId. is-getters are not auto-detected, so isEmpty() is not written out.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({
  @JsonSubTypes.Type(value = LocalStorageId.class, name = "local"),
  @JsonSubTypes.Type(value = LocalStorageId.class, name = "noop")
})
@JsonAutoDetect(isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public interface StorageId extends Serializable {

  /**
   * Returns the id used for storing the document: the session id and the document id, joined by "/"
   *
   * @return storage id
   */
  @NotNull
  String getId();

  /**
   * Returns true if the storage id is empty (no file stored)
   *
   * @return true if no file is stored
   */
  boolean isEmpty();

  /**
   * Returns the session of an id laid out as "session/document", else null
   *
   * @return session id
   */
  @JsonIgnore
  @Nullable
  default SessionId getSessionId() {
    int index = getId().indexOf('/');
    return index > 0 ? SessionId.create(getId().substring(0, index)) : null;
  }

  /**
   * Returns the document of an id laid out as "session/document", else null
   *
   * @return document id
   */
  @JsonIgnore
  @Nullable
  default DocumentId getDocumentId() {
    int index = getId().indexOf('/');
    return index > 0 ? RefDocumentId.parse(getId().substring(index + 1)) : null;
  }

}
