package net.mimefen.document.property;

import net.mimefen.document.DocumentPropertyType;
import net.mimefen.password.IPasswordExtended;

import org.jetbrains.annotations.NotNull;

/**
 * Password property
 */
public class PasswordDocumentProperty extends AbstractDocumentProperty<IPasswordExtended> {

  /**
   * Creates a new password document property
   *
   * @param iPasswordExtended password instance
   * @return password document property
   */
  @NotNull
  public static PasswordDocumentProperty create(@NotNull IPasswordExtended iPasswordExtended) {
    return new PasswordDocumentProperty(iPasswordExtended);
  }

  /**
   * Create new password property of type {@link DocumentPropertyType#PASSWORD}
   *
   * @param iPasswordExtended password instance
   */
  private PasswordDocumentProperty(@NotNull IPasswordExtended iPasswordExtended) {
    // The type is always PASSWORD, so callers can't attach a password to any other property type.
    super(DocumentPropertyType.PASSWORD, iPasswordExtended);
  }

  @Override
  @NotNull
  public IPasswordExtended getValue() {
    // Returns the stored password instance itself, with no cast.
    return data;
  }

}
