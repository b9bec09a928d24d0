package net.mimefen.document.match;

import java.util.Map;
import java.util.function.Predicate;

import net.mimefen.document.DocumentInfo;
import net.mimefen.document.DocumentKey;
import net.mimefen.ws.rest.document.id.DocumentId;

import org.jetbrains.annotations.Nullable;

/**
 * Partially matches the given entry key with the document id
 */
public class PartialMatch implements Predicate<Map.Entry<DocumentKey, DocumentInfo>> {

  private final DocumentId documentId;

  /**
   * Create new predicate
   *
   * @param documentId matching document id (ignoring revision)
   */
  public PartialMatch(@Nullable DocumentId documentId) {
    this.documentId = documentId;
  }

  @Override
  public boolean test(Map.Entry<DocumentKey, DocumentInfo> entry) {
    // A null id matches every entry. Otherwise this is a prefix test of the entry key's full id
    // against getId(), not an equality test.
    return documentId == null || entry.getKey().getDocumentId().getFullId().startsWith(documentId.getId());
  }

}
