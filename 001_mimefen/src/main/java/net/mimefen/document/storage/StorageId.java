package net.mimefen.document.storage;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

/**
 * The JSON carries a "type" property naming the subtype, "local" or "noop". is-getters are not
 * auto-detected, so isEmpty() is not written out.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({
  @JsonSubTypes.Type(value = LocalStorageId.class, name = "local"),
  @JsonSubTypes.Type(value = StorageId.class, name = "noop")
})
@JsonAutoDetect(isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public interface StorageId extends Serializable {

  /**
   * Returns the session id used for storing the document
   *
   * @return session id
   */
  @NotNull
  String getId();

  /**
   * Returns true if the storage id is empty (no file stored)
   *
   * @return true if no file is stored
   */
  boolean isEmpty();

}
