/*
 * Base for document IDs. It holds a raw id string and a HistoryId, and both fields are written to
 * JSON. The constructor rejects a null id and starts with the "none" history ID, but it never
 * stores the id: each subclass must assign id after calling super and may replace historyId.
 * Equality depends on the concrete class, the id and the history ID.
 */
package net.mimefen.ws.rest.document.id;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import net.mimefen.result.Error;
import net.mimefen.result.Result;
import net.mimefen.ws.rest.exception.WebserviceException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Abstract implementation for {@link DocumentId}.
 *
 */
public abstract class AbstractDocumentId implements DocumentId {


  @JsonProperty("id")
  protected String id;

  @JsonProperty("historyId")
  protected HistoryId historyId;

  public AbstractDocumentId(final @Nullable String id) throws WebserviceException {
    this.historyId = HistoryId.build();
    // The null check runs after historyId is set and throws a WebserviceException with
    // WEBSERVICE_INVALID_DOCUMENT_ID.
    if (id == null) {
      throw new WebserviceException(
          Result.build(Error.WEBSERVICE_INVALID_DOCUMENT_ID));
    }
  }

  @Override
  public abstract @NotNull String getId();

  @Override
  public boolean hasHistoryId() {
    return historyId.isSet();
  }

  @Override
  public @NotNull HistoryId getHistoryId() {
    return historyId;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // Because getClass is compared, a FileDocumentId and a RefDocumentId with the same id and
    // history ID are never equal.
    if (o == null || getClass() != o.getClass()) return false;
    AbstractDocumentId that = (AbstractDocumentId) o;
    return Objects.equals(id, that.id) && Objects.equals(historyId, that.historyId);
  }

  @Override
  public int hashCode() {
    return Objects.hash(id, historyId);
  }
}
