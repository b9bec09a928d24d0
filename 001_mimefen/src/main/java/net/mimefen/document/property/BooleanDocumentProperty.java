package net.mimefen.document.property;

import net.mimefen.document.DocumentPropertyType;

import org.jetbrains.annotations.NotNull;

/**
 * Boolean property
 */
public class BooleanDocumentProperty extends AbstractDocumentProperty<Boolean> {

  /**
   * Create new boolean property
   *
   * @param documentPropertyType document property type
   * @param data                 property data
   */
  public BooleanDocumentProperty(@NotNull DocumentPropertyType documentPropertyType, @NotNull Boolean data) {
    super(documentPropertyType, data);
  }

  /**
   * Creates a new boolean property
   *
   * @param documentPropertyType document property type
   * @param data                 value to store
   * @return boolean property instance
   */
  @NotNull
  public static BooleanDocumentProperty create(@NotNull DocumentPropertyType documentPropertyType, @NotNull Boolean data) {
    // Same result as the public constructor. Unlike the other property types, this class can also
    // be built directly with new.
    return new BooleanDocumentProperty(documentPropertyType, data);
  }

  /**
   * Narrows the return type to Boolean, so callers need neither getValue(Class) nor its
   * ResultException.
   */
  @Override
  @NotNull
  public Boolean getValue() {
    return data;
  }

}
