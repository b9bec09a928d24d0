package net.mimefen.ws.rest.document.id;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import net.mimefen.document.generator.IdGenerator;
import net.mimefen.id.SessionId;
import net.mimefen.result.Error;
import net.mimefen.result.Result;
import net.mimefen.ws.rest.exception.WebserviceException;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * MimeFen internal document IDs.
 *
 */
@JsonAutoDetect (
    getterVisibility      = JsonAutoDetect.Visibility.NONE
)
public class RefDocumentId extends AbstractDocumentId {

  /**
   * Generate new document id.
   *
   * @return document ID
   */
  public static DocumentId generate(
      final @NotNull IdGenerator idGenerator, @NotNull SessionId sessionId) {
    // The generated part must not contain "-". If it does, the constructor splits it and either
    // misreads the revision or rejects the ID. The result always carries revision 1.
    return new RefDocumentId(
        idGenerator.generateId(sessionId) + REV_DELIMITER + REV_DEFAULT, true);
  }

  /**
   * Create new document ID.
   *
   * @param id without history ID
   * @return document ID
   * @throws WebserviceException if id is not valid
   */
  public static RefDocumentId create(final @NotNull String id)
      throws WebserviceException {
    return create(id, HistoryId.NONE_HISTORY_ID);
  }

  /**
   * Create new document ID.
   *
   * @param id        without history ID
   * @param historyId history ID
   * @return document ID
   * @throws WebserviceException if id is not valid
   */
  @JsonCreator
  public static RefDocumentId create(
      final @JsonProperty("id") @NotNull String id,
      final @JsonProperty("historyId") @Nullable HistoryId historyId
  ) throws WebserviceException {
    // A null historyId, for example from JSON without that property, means no revision.
    return create(id, historyId==null ? HistoryId.NONE_HISTORY_ID : historyId.getId());
  }

  /**
   * Create new document ID.
   *
   * @param id without history ID
   * @return document ID
   * @throws WebserviceException if id is not valid
   */
  public static RefDocumentId create(
      final @NotNull String id, final int historyId)
      throws WebserviceException {
    // Negative revisions are rejected. A revision of 0 gives a bare ID and disallows history, so
    // create("abc", 0) gives "abc" and create("abc", 3) gives "abc-3".
    if (historyId < 0) {
      throw new WebserviceException(
          Result.build(Error.WEBSERVICE_INVALID_DOCUMENT_ID));
    }
    return new RefDocumentId(
        id + (historyId>=REV_DEFAULT ? REV_DELIMITER + historyId : ""),
            historyId>HistoryId.NONE_HISTORY_ID);
  }

  /**
   * Parse document ID.
   *
   * @param id with optional history ID
   * @return document ID
   * @throws WebserviceException if id is not valid
   */
  public static RefDocumentId parse(final @Nullable String id)
      throws WebserviceException {
    return new RefDocumentId(id, true);
  }

  /**
   * Parse document ID.
   *
   * @param id with optional history ID
   * @return document ID
   * @throws WebserviceException if id is not valid
   */
  public static RefDocumentId parse(final @Nullable String id, boolean allowHistoryId)
      throws WebserviceException {
    return new RefDocumentId(id, allowHistoryId);
  }

  RefDocumentId(final @Nullable String id, boolean allowHistoryId) throws WebserviceException {
    // super rejects null before the split, so splittedId below is never null.
    super(id);
    // Empty tokens are kept, so "abc-" splits into "abc" and "", which gives no revision. "a-b-3"
    // yields three tokens and is rejected.
    String[] splittedId = StringUtils
        .splitPreserveAllTokens(id, REV_DELIMITER);
    if (splittedId.length > 2) {
      throw new WebserviceException(
          Result.build(Error.WEBSERVICE_INVALID_DOCUMENT_ID));
    }
    // Empty input yields no tokens and "-3" yields an empty first token; both are rejected below.
    this.id = splittedId.length >= 1 ? splittedId[0] : "";
    if (this.id.isEmpty()) {
      throw new WebserviceException(
          Result.build(Error.WEBSERVICE_INVALID_DOCUMENT_ID));
    }
    if (splittedId.length == 2) {
      this.historyId = HistoryId.build(splittedId[1]);
    }
    // Checked after parsing, so "abc-0" passes even when history is not allowed, because 0 counts
    // as unset.
    if (!allowHistoryId && hasHistoryId()) {
      throw new WebserviceException(
          Result.build(Error.WEBSERVICE_HISTORY_ID_NOT_SUPPORTED));
    }
  }

  @Override
  public @NotNull String getId() {
    return id;
  }

  @Override
  public @NotNull String getFullId() {
    // Reverses the split: id "abc" with revision 3 gives "abc-3", and without a revision just
    // "abc".
    return id + (historyId.isSet() ? REV_DELIMITER + historyId.getId() : "");
  }

}
