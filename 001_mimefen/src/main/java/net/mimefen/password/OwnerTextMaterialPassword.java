/*
 * Text password material for the owner role, built from PasswordExtended's owner argument.
 */
package net.mimefen.password;

import org.jetbrains.annotations.Nullable;

public class OwnerTextMaterialPassword extends TextMaterialPassword {

    public OwnerTextMaterialPassword() {

    }

    public OwnerTextMaterialPassword(@Nullable String password) {
        super(password);
    }
}
