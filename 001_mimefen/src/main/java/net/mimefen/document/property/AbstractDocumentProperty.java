/*
 * Base for typed document properties: it holds a property type with its value, and lets callers
 * read that value as a requested class.
 */
package net.mimefen.document.property;

import net.mimefen.document.DocumentPropertyType;
import net.mimefen.result.Result;
import net.mimefen.result.ResultException;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractDocumentProperty<T> implements DocumentProperty<T> {

  protected DocumentPropertyType documentPropertyType;
  protected T data;

  public AbstractDocumentProperty(@NotNull DocumentPropertyType documentPropertyType, @NotNull T data) {
    this.documentPropertyType = documentPropertyType;
    this.data = data;
  }

  @Override
  @NotNull
  public DocumentPropertyType getType() {
    return documentPropertyType;
  }

  @Override
  public <T_VAL> T_VAL getValue(@NotNull Class<T_VAL> tClass) throws ResultException {
    try {
      return tClass.cast(data);
    } catch (ClassCastException ex) {
      // A value that is not an instance of tClass becomes an INTERNAL_ERROR ResultException
      // wrapping the ClassCastException, so callers handle one exception type.
      throw new ResultException(Result.build(net.mimefen.result.Error.INTERNAL_ERROR, ex));
    }
  }
}
