/*
 * Answers a JAAS password prompt with a fixed PIN. Every PasswordCallback in the request gets the
 * stored password, and any other callback type is passed over without an error.
 */
package net.mimefen.system.keystore;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;

import org.jetbrains.annotations.Nullable;

public class PKCS11PasswordCallbackHandler implements CallbackHandler {

    /**
     * A null constructor argument leaves this as the empty string, so handle always has a value to
     * convert.
     */
    private String password = "";

    public PKCS11PasswordCallbackHandler(@Nullable String password) {
        if (password != null) {
            this.password = password;
        }
    }

    @Override
    public void handle(Callback[] callbacks) {
        char[] pin = password.toCharArray();
        for (Callback callback : callbacks) {
            if (callback instanceof PasswordCallback) {
                PasswordCallback passwordCallback = (PasswordCallback) callback;
                passwordCallback.setPassword(pin);
            }
        }
    }
}
