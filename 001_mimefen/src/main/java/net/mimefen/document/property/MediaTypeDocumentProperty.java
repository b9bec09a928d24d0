package net.mimefen.document.property;

import jakarta.ws.rs.core.MediaType;

import net.mimefen.document.DocumentPropertyType;

import org.jetbrains.annotations.NotNull;

/**
 * Mediatype property (for example the document media type) (e.g. application/octet-stream or application/pdf)
 */
public class MediaTypeDocumentProperty extends AbstractDocumentProperty<MediaType> {

  /**
   * Creates a new media type property
   *
   * @param documentPropertyType document property type
   * @param data                 property data, the media type to store
   * @return media type property instance
   */
  @NotNull
  public static MediaTypeDocumentProperty create(@NotNull DocumentPropertyType documentPropertyType, @NotNull MediaType data) {
    // The constructor is private, so this factory is the only way to build the property.
    return new MediaTypeDocumentProperty(documentPropertyType, data);
  }

  /**
   * Create new media type property
   *
   * @param documentPropertyType document property type
   * @param data                 property data, the media type to store
   */
  private MediaTypeDocumentProperty(@NotNull DocumentPropertyType documentPropertyType, @NotNull MediaType data) {
    super(documentPropertyType, data);
  }

  /**
   * Returns the stored MediaType instance itself. Unlike getValue(Class), this never throws
   * ResultException.
   */
  @Override
  @NotNull
  public MediaType getValue() {
    return data;
  }

}
