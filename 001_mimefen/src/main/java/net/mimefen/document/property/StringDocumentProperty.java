package net.mimefen.document.property;

import net.mimefen.document.DocumentPropertyType;

import org.jetbrains.annotations.NotNull;

/**
 * String property
 */
public class StringDocumentProperty extends AbstractDocumentProperty<String> {

  /**
   * Creates a new string property
   *
   * @param documentPropertyType document property type
   * @param data                 value to store
   * @return string property instance
   */
  @NotNull
  public static StringDocumentProperty create(@NotNull DocumentPropertyType documentPropertyType, @NotNull String data) {
    // The constructor is private, so this factory is the only way to build the property.
    return new StringDocumentProperty(documentPropertyType, data);
  }

  /**
   * Create new string property
   *
   * @param documentPropertyType document property type
   * @param data                 property data
   */
  private StringDocumentProperty(@NotNull DocumentPropertyType documentPropertyType, @NotNull String data) {
    super(documentPropertyType, data);
  }

  /**
   * Returns the stored string itself. Unlike getValue(Class), this never throws ResultException.
   */
  @Override
  @NotNull
  public String getValue() {
    return data;
  }
}
