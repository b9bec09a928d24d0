package net.mimefen.document.storage;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import net.mimefen.id.SessionId;
import net.mimefen.ws.rest.document.id.DocumentId;

import org.jetbrains.annotations.NotNull;

public class LocalStorageId extends AbstractStorageId {

  /**
   * Returns a new local storage id created from an empty id
   *
   * @return storage id
   */
  public static LocalStorageId create() {
    // Wraps an empty string as the id, unlike create(String), which wraps a given one.
    return new LocalStorageId("");
  }

  /**
   * Returns an existing storage id
   *
   * @param storageId storage id
   * @return storage id
   */
  @JsonCreator
  public static LocalStorageId create(@JsonProperty("id") @NotNull String storageId) {
    // Jackson builds instances from the "id" JSON property through this factory.
    return new LocalStorageId(storageId);
  }

  /**
   * Returns the storage id of a session's document, laid out as "session/document full id"
   *
   * @param sessionId  session id
   * @param documentId document id
   * @return storage id
   */
  public static LocalStorageId create(@NotNull SessionId sessionId, @NotNull DocumentId documentId) {
    return new LocalStorageId(sessionId.getId() + "/" + documentId.getFullId());
  }

  protected LocalStorageId(@NotNull String storageId) {
    super(storageId);
  }

}
