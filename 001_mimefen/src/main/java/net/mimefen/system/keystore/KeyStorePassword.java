/*
 * Holds a key store password and one password per alias name, which Jackson reads from the JSON
 * names "keyStorePassword" and "aliases". update merges one such object into another, and the copy
 * constructor relies on it.
 */
package net.mimefen.system.keystore;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Passwords of a key store: the password of the store itself and a password per alias name (an
 * alias name may hold the wildcards of {@link WildcardPredicate}).
 */
public class KeyStorePassword {

    /**
     * Password of the key store, null when none is set
     */
    @JsonProperty("keyStorePassword")
    @Nullable
    private String keyStorePassword = null;

    /**
     * Password per alias name
     */
    @JsonProperty("aliases")
    private final Map<String, String> aliases = new HashMap<>();

    public KeyStorePassword() {

    }

    /**
     * Copy constructor
     *
     * @param keyStorePassword passwords to copy
     */
    public KeyStorePassword(@NotNull KeyStorePassword keyStorePassword) {
        // Goes through update, so the new object fills its own alias map from the given one and
        // shares no map with it.
        update(keyStorePassword);
    }

    /**
     * Takes over the key store password and adds or replaces the alias passwords of the given
     * passwords; aliases not named there keep their password.
     *
     * @param keyStorePassword new passwords
     */
    public void update(@NotNull KeyStorePassword keyStorePassword) {
        // Replaced outright, even by null: an update that carries no key store password clears the
        // one held before.
        this.keyStorePassword = keyStorePassword.keyStorePassword;
        this.aliases.putAll(keyStorePassword.aliases);
    }

    @Nullable
    public String getKeyStorePassword() {
        return keyStorePassword;
    }

    @NotNull
    public Map<String, String> getAliases() {
        // Hands out the live map, so changes a caller makes to it show in this object.
        return aliases;
    }
}
