/*
 * Stores a plain string secret that starts empty and stays empty when given null. isSet reports
 * whether it is non-empty, and validate always succeeds. The owner, user and keystore subclasses
 * reuse this behaviour unchanged.
 */
package net.mimefen.password;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import net.mimefen.result.Result;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class TextMaterialPassword extends AbstractMaterialPassword<String> implements Serializable {

    @SuppressWarnings("unused")
    @JsonProperty("password")
    protected String password = "";

    public TextMaterialPassword() {

    }

    public TextMaterialPassword(@Nullable String password) {
        if (password != null) {
            this.password = password;
        }
    }

    @Override
    public @Nullable String getPassword() {
        return password;
    }

    @Override
    public boolean isSet() {
        // An explicit empty password counts as not set, the same as one that was never supplied.
        return !password.isEmpty();
    }

    @Override
    public @NotNull Result validate() {
        return Result.SUCCESS;
    }

}
