/*
 * Predicate over document key/info map entries that accepts every entry, for use where a filter is
 * required but nothing is excluded.
 */
package net.mimefen.document.match;

import java.util.Map;
import java.util.function.Predicate;

import net.mimefen.document.DocumentInfo;
import net.mimefen.document.DocumentKey;

/**
 * Matches all entries
 */
public class AllMatch implements Predicate<Map.Entry<DocumentKey, DocumentInfo>> {

  @Override
  public boolean test(Map.Entry<DocumentKey, DocumentInfo> entry) {
    return true; // match all entries
  }

}
