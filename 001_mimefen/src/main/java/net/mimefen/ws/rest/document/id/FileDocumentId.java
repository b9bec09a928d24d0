/*
 * Document ID backed by a file name. Its history ID is optional and starts at revision REV_DEFAULT
 * (1) when requested.
 */
package net.mimefen.ws.rest.document.id;

import net.mimefen.ws.rest.exception.WebserviceException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Support for file names as document ID.
 *
 */
public class FileDocumentId extends AbstractDocumentId {

  public static final String DEFAULT_NEW_FILE_NAME = "empty.pdf";

  public static FileDocumentId build(final @Nullable String id, boolean useHistory) throws WebserviceException {
    return new FileDocumentId(id, useHistory);
  }

  /**
   * If useHistory is false, the history ID keeps the "none" value 0 from the parent, so
   * hasHistoryId returns false.
   */
  FileDocumentId(final @Nullable String id, boolean useHistory) throws WebserviceException {
    super(id);
    this.id = id;
    if (useHistory) {
      historyId = HistoryId.build(REV_DEFAULT);
    }
  }

  @Override
  public @NotNull String getId() {
    // An empty stored name "" is returned as "empty.pdf", but the field stays empty for equals and
    // hashCode. getFullId never appends the revision.
    return id.isEmpty() ? DEFAULT_NEW_FILE_NAME : id;
  }

  @Override
  public @NotNull String getFullId() {
    return getId();
  }
}
