/*
 * Text password material for the user role, built from PasswordExtended's user argument.
 */
package net.mimefen.password;

import org.jetbrains.annotations.Nullable;

public class UserTextMaterialPassword extends TextMaterialPassword {

    public UserTextMaterialPassword() {

    }

    public UserTextMaterialPassword(@Nullable String password) {
        super(password);
    }
}
