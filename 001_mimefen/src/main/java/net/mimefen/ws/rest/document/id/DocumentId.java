package net.mimefen.ws.rest.document.id;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import org.jetbrains.annotations.NotNull;

/**
 * Document identifier.
 * <br>Either a generated ID or a file name.
 *
 */
@JsonTypeInfo(
    use = JsonTypeInfo.Id.NAME,
    property = "type"
)
@JsonSubTypes({
    // The "type" property picks the subclass when JSON is read.
    @JsonSubTypes.Type(value = RefDocumentId.class, name = "document"),
    @JsonSubTypes.Type(value = FileDocumentId.class, name = "file")
})
public interface DocumentId {


  // Number of the first revision. With the delimiter below, revision 1 of "abc" is written
  // "abc-1".
  int REV_DEFAULT = 1;

  /**
   * Delimiter between id and history id.
   */
  String REV_DELIMITER = "-";

  @NotNull String getId();

  @NotNull String getFullId();

  boolean hasHistoryId();

  @NotNull
  HistoryId getHistoryId();
}
