package net.mimefen.document.storage;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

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

  protected LocalStorageId(@NotNull String storageId) {
    super(storageId);
  }

}
