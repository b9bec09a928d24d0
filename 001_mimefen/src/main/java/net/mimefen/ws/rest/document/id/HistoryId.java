/*
 * Immutable revision number of a document. 0 means none or latest, and only positive values count
 * as set. It is built through three factories: one with no argument, one taking an int (also used
 * by Jackson) and one parsing a string. Turning off is-getter detection keeps isSet out of JSON,
 * so only "id" is written.
 */
package net.mimefen.ws.rest.document.id;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import net.mimefen.result.Error;
import net.mimefen.result.Result;
import net.mimefen.ws.rest.exception.WebserviceException;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Immutable document history ID bean.
 * <br>Latest revision ID is {@link #NONE_HISTORY_ID}.
 *
 */
@JsonAutoDetect(
    isGetterVisibility = JsonAutoDetect.Visibility.NONE
)
public class HistoryId {

  public final static int NONE_HISTORY_ID = 0;

  @JsonProperty("id")
  private final int id;

  /**
   * Create empty ID (only used for latest revision).
   */
  public static HistoryId build() {
    return new HistoryId(NONE_HISTORY_ID);
  }

  /**
   * Create ID from the given value.
   */
  @JsonCreator
  public static HistoryId build(final @JsonProperty("id") int historyId) {
    // Accepts any int, including negative values, which isSet then reports as not set.
    return new HistoryId(historyId);
  }

  /**
   * Create non-empty ID or empty ID if input is empty string.
   */
  public static HistoryId build(final @NotNull String historyId) throws WebserviceException {
    // An empty string gives 0 and "3" gives 3. "abc" or a value beyond the int range makes
    // parseInt fail, which becomes WEBSERVICE_INVALID_HISTORY_ID. "-2" parses to -2.
    if (StringUtils.isEmpty(historyId)) {
      return build();
    } else {
      try {
        int id = Integer.parseInt(historyId);
        return new HistoryId(id);
      } catch (NumberFormatException ex) {
        throw new WebserviceException(
            Result.build(Error.WEBSERVICE_INVALID_HISTORY_ID));
      }
    }
  }

  private HistoryId(final int id) {
    this.id = id;
  }

  public int getId() {
    return id;
  }

  public boolean isSet() {
    return id > 0;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    HistoryId historyId = (HistoryId) o;
    // Only the numbers are compared, so 0 and -1 are different even though neither counts as set.
    return id == historyId.id;
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(id);
  }
}
