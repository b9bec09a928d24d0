/*
 * Holds the settings used when reading certificates from a key store: the store password,
 * per-alias passwords with a fallback wildcard password, whether private-key access errors are
 * skipped, the key store origin, and alias filters. Setters return the same instance, so options
 * are built by chaining calls after createInstance. Callers look up an alias password through
 * findPassword and decide which aliases to keep through testFilter.
 */
package net.mimefen.system.keystore;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CertificateOptions {

    private final List<AliasEntry> aliasPasswords = new ArrayList<>();
    @Nullable
    private final String keyStorePassword;
    private boolean skipPrivateKeyAccessError = false;
    @Nullable
    private String wildcardPassword = null;
    private KeyStoreOrigin keyStoreOrigin = KeyStoreOrigin.GLOBAL;
    private final List<Predicate<String>> filter = new ArrayList<>();

    private CertificateOptions(@Nullable String keyStorePassword) {
        this.keyStorePassword = keyStorePassword;
    }

    public static CertificateOptions createInstance(@Nullable String keyStorePassword) {
        return new CertificateOptions(keyStorePassword);
    }

    /**
     * The flag is inverted: requiring a private key means access errors are not skipped, and not
     * requiring one means they are.
     */
    public static CertificateOptions createInstance(boolean isPrivateKeyRequired, @Nullable String keyStorePassword) {
        CertificateOptions certificateOptions = new CertificateOptions(keyStorePassword);
        certificateOptions.setSkipPrivateKeyAccessError(!isPrivateKeyRequired);
        return certificateOptions;
    }

    /**
     * Entries keep their insertion order, and findPassword depends on that order.
     */
    @NotNull
    public CertificateOptions addAliasPassword(@NotNull String aliasName, @NotNull String password) {
        aliasPasswords.add(new AliasEntry(new WildcardPredicate(aliasName), password));
        return this;
    }

    @Nullable
    public String getKeyStorePassword() {
        return keyStorePassword;
    }

    /**
     * A new char array is made on each call, so callers may clear it without affecting the stored
     * password.
     */
    public char @Nullable [] getKeyStorePasswordAsChar() {
        return keyStorePassword == null ? null : keyStorePassword.toCharArray();
    }

    /**
     * A matching entry without a wildcard wins at once, even if a matching wildcard entry came
     * before it. Of the matching wildcard entries, the earliest one is kept. For example, with a
     * matching wildcard entry W followed by a matching plain entry P, P's password is returned.
     */
    @Nullable
    public String findPassword(@NotNull String aliasName) {
        String foundPassword = null;
        for (AliasEntry entry : aliasPasswords) {
            if (entry.aliasName.test(aliasName)) {
                if (entry.aliasName.hasWildcard()) {
                    // The first wildcard match is kept and later ones do not replace it, but the
                    // loop goes on in case a plain entry also matches.
                    foundPassword = foundPassword == null ? entry.aliasPassword : foundPassword;
                } else {
                    return entry.aliasPassword;
                }
            }
        }

        // When no entry matches, the global wildcard password is used, and it may be null.
        return foundPassword == null ? wildcardPassword : foundPassword;
    }

    @NotNull
    public CertificateOptions setSkipPrivateKeyAccessError(boolean skipPrivateKeyAccessError) {
        this.skipPrivateKeyAccessError = skipPrivateKeyAccessError;
        return this;
    }

    public boolean isSkipPrivateKeyAccessError() {
        return skipPrivateKeyAccessError;
    }

    public CertificateOptions setWildcardPassword(@Nullable String wildcardPassword) {
        this.wildcardPassword = wildcardPassword;
        return this;
    }

    @NotNull
    public KeyStoreOrigin getKeyStoreOrigin() {
        return keyStoreOrigin;
    }

    @NotNull
    public CertificateOptions setKeyStoreOrigin(KeyStoreOrigin keyStoreOrigin) {
        this.keyStoreOrigin = keyStoreOrigin;
        return this;
    }

    public void addFilter(@Nullable Predicate<String> filter) {
        this.filter.add(filter);
    }

    /**
     * A null name leaves the current filters as they are. Any other name replaces every existing
     * filter with that single one.
     */
    public void setFilter(@Nullable String name) {
        if (name == null) {
            return;
        }
        filter.clear();
        filter.add(new WildcardPredicate(name));
    }

    public boolean hasFilter() {
        return !filter.isEmpty();
    }

    /**
     * With no filters every alias passes. Otherwise one matching predicate is enough.
     */
    public boolean testFilter(@NotNull String aliasName) {
        if (filter.isEmpty()) {
            return true;
        }
        return filter.stream().anyMatch(filter -> filter.test(aliasName));
    }

    static class AliasEntry {
        private final WildcardPredicate aliasName;
        private final String aliasPassword;

        private AliasEntry(@NotNull WildcardPredicate aliasName, @NotNull String aliasPassword) {
            this.aliasName = aliasName;
            this.aliasPassword = aliasPassword;
        }
    }
}
