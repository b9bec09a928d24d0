package net.mimefen.session.options;

import java.io.File;
import java.time.Instant;

import net.mimefen.session.token.TokenType;
import net.mimefen.system.configuration.IGlobalKeyStore;
import net.mimefen.ws.rest.provider.IAuthProvider;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Session options interface.
 */
public interface ISessionOptions {

    /**
     * Calculate the expiring date for session (or tokens).
     *
     * @param tokenType Type of requested token.
     * @return instant of expiration
     */
    @NotNull
    Instant calcExpiration(@NotNull TokenType tokenType);

    /**
     * Returns the key store folder.
     *
     * @return the current key store folder.
     */
    @Nullable
    File getKeyStoreFolder();

    /**
     * Returns the global keystore object.
     *
     * @return keystore object
     */
    @NotNull
    IGlobalKeyStore getGlobalKeyStore();

    /**
     * Returns the current local provider for authentication.
     *
     * @return provider or <code>null</code>
     */
    @Nullable
    IAuthProvider getLocalProvider();

}
