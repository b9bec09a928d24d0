package net.mimefen.document.match;

import java.util.Map;
import java.util.function.Predicate;

import net.mimefen.document.DocumentInfo;
import net.mimefen.document.DocumentKey;
import net.mimefen.ws.rest.document.id.DocumentId;

/**
 * Matches all entries from a given parent document id
 */
public class ParentMatch implements Predicate<Map.Entry<DocumentKey, DocumentInfo>> {

  private final DocumentId documentId;

  /**
   * Create new predicate
   *
   * @param documentId document id to match all parents from
   */
  public ParentMatch(DocumentId documentId) {
    this.documentId = documentId;
  }

  @Override
  public boolean test(Map.Entry<DocumentKey, DocumentInfo> entry) {
    // Compares the stored parent id with getFullId() by exact string equality. PartialMatch
    // instead does a prefix test against getId().
    return entry.getValue().getParentDocumentId().equals(documentId.getFullId());
  }

}
