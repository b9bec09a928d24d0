package net.mimefen.document.property;

import net.mimefen.document.DocumentPropertyType;
import net.mimefen.result.ResultException;

import org.jetbrains.annotations.NotNull;

/**
 * A typed property value. getValue() returns the stored type, while getValue(Class) casts it and
 * throws ResultException when the cast fails.
 */
public interface DocumentProperty<T> {

  /**
   * Returns the internal associated type
   *
   * @return type
   */
  @NotNull
  DocumentPropertyType getType();

  /**
   * Returns the stored value of the property
   *
   * @return stored value
   */
  @NotNull
  T getValue();

  /**
   * Returns the stored value of the property (converted value)
   *
   * @param tClass class conversion type
   * @return converted value
   * @throws ResultException value cannot be converted to the given type
   */
  <T_VAL> T_VAL getValue(@NotNull Class<T_VAL> tClass) throws ResultException;

}
