package net.mimefen.server.worker.signature.keystore;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.security.AuthProvider;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.Security;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Enum class for the available {@link KeyStore} types in Java
 */
@Schema(name = "Admin_KeystoreType", enumAsRef = true)
public enum KeyStoreType {
    /**
     * No type specific available
     */
    @JsonProperty("none")
    NONE("NONE", "", ""),
    /**
     * Java Keystore JKS type
     */
    @JsonProperty("jks")
    JKS("JKS", "SUN", "jks"),
    /**
     * PKCS 11 type for e.g. Smartcards or USB Tokens
     */
    @JsonProperty("pcks11")
    PKCS11("PKCS11", "SunPKCS11", ""),
    /**
     * PKCS 12 type
     */
    @JsonProperty("pkcs12")
    PKCS12("PKCS12", "BC", "pfx"),
    /**
     * PEM type
     */
    @JsonProperty("pem")
    PEM("PEM", "", "pem"),
    /**
     * Windows M$ CA Store
     */
    @JsonProperty("windowsUser")
    WINDOWS_USER("Windows-MY", "SunMSCAPI", ""),
    /**
     * Windows M$ CA Store
     */
    @JsonProperty("windowsMachine")
    WINDOWS_MACHINE("Windows-MY-LOCALMACHINE", "SunMSCAPI", ""),
    /**
     * Windows M$ CA Store
     */
    @JsonProperty("windowsRootUser")
    WINDOWS_ROOT_USER("Windows-ROOT", "SunMSCAPI", ""),
    /**
     * Windows M$ CA Store
     */
    @JsonProperty("windowsRootMachine")
    WINDOWS_ROOT_MACHINE("Windows-ROOT-LOCALMACHINE", "SunMSCAPI", "");

    /**
     * Platform key store type name, passed to KeyStore.getInstance and the builder; fromJdkName
     * matches against it.
     */
    private final String name;
    /**
     * Registered security provider name; empty for NONE and PEM, so searchProvider finds no
     * provider for them.
     */
    private final String provider;
    /**
     * File extension without the dot; empty means the type is not file based (see isFileBased).
     */
    private final String extension;

    KeyStoreType(String name, String provider, String extension) {
        this.name = name;
        this.provider = provider;
        this.extension = extension;
    }

    /**
     * Resolve keystore type based on name
     *
     * @param name name or {@code null}
     * @return {@link KeyStoreType}, never {@code null}
     */
    @NotNull
    public static KeyStoreType fromName(@Nullable String name) {
        // Matches the enum constant name exactly and case-sensitively, e.g. "WINDOWS_USER", not
        // "Windows-MY" or "windowsUser". Null, empty or unknown names yield NONE instead of an
        // exception.
        try {
            if (StringUtils.isEmpty(name)) {
                return NONE;
            }
            return KeyStoreType.valueOf(name);
        } catch (IllegalArgumentException ex) {
            return NONE;
        }
    }

    /**
     * Resolve keystore type based on name
     *
     * @param name name or {@code null}
     * @return {@link KeyStoreType}, never {@code null}
     */
    @NotNull
    public static KeyStoreType fromJdkName(@Nullable String name) {
        // Unlike fromName, this matches the platform type name ignoring case, e.g. "windows-my"
        // gives WINDOWS_USER. Null, empty or unmatched input gives NONE.
        try {
            if (StringUtils.isEmpty(name)) {
                return NONE;
            }
            for (KeyStoreType type : KeyStoreType.values()) {
                if (name.equalsIgnoreCase(type.getName())) {
                    return type;
                }
            }
            return NONE;
        } catch (IllegalArgumentException ex) {
            return NONE;
        }
    }

    /**
     * Get Java JCA aware Provider for KeyStoreType
     *
     * @param keyStoreType keytype
     * @return Provider
     * @throws NoSuchProviderException No provider found
     */
    private static Provider searchProvider(@NotNull KeyStoreType keyStoreType) throws NoSuchProviderException {
        // Returns the registered provider instance; an empty or unregistered name ends in
        // NoSuchProviderException rather than null.
        Provider provider = Security.getProvider(keyStoreType.getProviderName());
        if (provider == null) {
            throw new NoSuchProviderException("No provider for '" + keyStoreType.getProviderName() + "' available");
        }
        return provider;
    }

    /**
     * Provide key store instance for key store type
     *
     * @param keyStoreType key store type
     * @return key store, not protected
     */
    @NotNull
    public static KeyStore getKeyStoreInstance(@NotNull KeyStoreType keyStoreType) throws KeyStoreException, NoSuchProviderException {
        // Uses a null password, so only suits stores that can be opened without one.
        return getKeyStoreInstance(keyStoreType, searchProvider(keyStoreType), new KeyStore.PasswordProtection(null));
    }

    /**
     * Provide key store instance for key store type
     *
     * @param keyStoreType       key store type
     * @param protectionParameter key store protection
     * @return key store
     */
    @NotNull
    public static KeyStore getKeyStoreInstance(@NotNull KeyStoreType keyStoreType, @NotNull KeyStore.ProtectionParameter protectionParameter) throws KeyStoreException, NoSuchProviderException {
        return getKeyStoreInstance(keyStoreType, searchProvider(keyStoreType), protectionParameter);
    }

    /**
     * Provide key store instance for key store type
     *
     * @param keyStoreType       key store type
     * @param provider           key store provider
     * @param protectionParameter key store protection
     * @return key store
     */
    @NotNull
    public static KeyStore getKeyStoreInstance(@NotNull KeyStoreType keyStoreType, @NotNull Provider provider, @NotNull KeyStore.ProtectionParameter protectionParameter) throws KeyStoreException, NoSuchProviderException {
        // The two branches return key stores in different states. The builder loads the store with
        // the protection parameter before returning it. getInstance returns an unloaded store that
        // the caller must load before use.
        final KeyStore keyStore;
        switch (keyStoreType) {
            case JKS:
            case PKCS11:
                final KeyStore.Builder builder = KeyStore.Builder.newInstance(keyStoreType.getName(), provider, protectionParameter);
                keyStore = builder.getKeyStore();
                break;
            case PKCS12:
            case WINDOWS_USER:
            case WINDOWS_MACHINE:
            case WINDOWS_ROOT_USER:
            case WINDOWS_ROOT_MACHINE:
                keyStore = KeyStore.getInstance(keyStoreType.getName(), provider);
                break;
            // NONE and PEM have no key store implementation here.
            default:
                throw new NoSuchProviderException("Keystore type '" + keyStoreType + "' not supported");
        }

        // Sets the handler on the provider object itself, not just on this key store. Any later
        // use of the same provider instance gets this handler.
        if (provider instanceof AuthProvider && protectionParameter instanceof KeyStore.CallbackHandlerProtection callbackHandlerProtection) {
            ((AuthProvider) keyStore.getProvider()).setCallbackHandler(callbackHandlerProtection.getCallbackHandler());
        }

        return keyStore;
    }

    /**
     * Get name associated with enum
     *
     * @return name, never {@code null}
     */
    @NotNull
    public String getName() {
        return this.name;
    }

    /**
     * Get provider name associated with enum
     *
     * @return provider name, never {@code null}
     */
    @NotNull
    public String getProviderName() {
        return this.provider;
    }

    /**
     * Get Java JCA aware Provider for KeyStoreType
     *
     * @return provider or {@code null} if couldn't be resolved
     */
    @Nullable
    public Provider getProvider() {
        return Security.getProvider(this.provider);
    }

    /**
     * Get filename extension for keystore type
     * If no extension, empty value will be returned
     *
     * @return extension, never {@code null}
     */
    public @NotNull String getDefaultExtension() {
        return this.extension;
    }

    /**
     * If the type is based on files stored on the filesystem
     *
     * @return {@code true} if file based, otherwise {@code false}
     */
    public boolean isFileBased() {
        // True only for JKS, PKCS12 and PEM, the types with an extension.
        return !StringUtils.isEmpty(this.extension);
    }

    /**
     * If the type is based on Windows Store
     *
     * @return {@code true} if Windows certificate store, otherwise {@code false}
     */
    public boolean isWindowsCertStore() {
        return this.equals(WINDOWS_MACHINE)
                || this.equals(WINDOWS_USER)
                || this.equals(WINDOWS_ROOT_USER)
                || this.equals(WINDOWS_ROOT_MACHINE);
    }
}
