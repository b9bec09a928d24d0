package net.mimefen.session.storage;

import java.util.List;

import net.mimefen.id.SessionId;
import net.mimefen.result.ResultException;
import net.mimefen.session.IntfSessionData;
import net.mimefen.session.options.ISessionOptions;
import net.mimefen.session.options.LoginOptions;
import net.mimefen.session.table.SessionTable;
import net.mimefen.system.keystore.KeyStorePassword;
import net.mimefen.ws.rest.token.TokenProvider;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * General interface of session storage.
 */
public interface SessionStorage {

    /**
     * Shutdown storage manager, with cluster mode.
     *
     * @param isClusterMode True if webservice runs in cluster mode.
     */
    void shutdown(boolean isClusterMode);

    /**
     * Checks if session id exists.
     *
     * @param sessionId Session id.
     * @return flag
     */
    boolean hasSessionId(@NotNull SessionId sessionId);

    /**
     * Returns session data.
     *
     * @param sessionId Session id.
     * @return data object or <code>null</code>.
     */
    @Nullable IntfSessionData fetchSessionData(@NotNull SessionId sessionId);

    /**
     * Create session.
     *
     * @param tokenProvider Token provider.
     * @param sessionOptions Session options.
     * @param loginOptions Provides information required for authentication.
     * @return new session
     * @throws ResultException If the session cannot be initialized.
     */
    @NotNull IntfSessionData createSession(@NotNull TokenProvider tokenProvider,
                                           @NotNull ISessionOptions sessionOptions,
                                           @NotNull LoginOptions loginOptions) throws ResultException;

    /**
     * Fills session table.
     *
     * @return session table new instance.
     */
    @NotNull SessionTable fillSessionTable();

    /**
     * Terminate a session with given session id in session storage.
     *
     * @param sessionId Session id to terminate.
     * @return <code>true</code> if session has been removed
     */
    boolean terminateSession(@NotNull SessionId sessionId);

    /**
     * Returns number of sessions. Important: Includes sessions that have expired
     * but have not yet been deleted
     *
     * @return number of sessions
     */
    int getNumberOfSessions();

    /**
     * Removes expired sessions from cache.
     *
     * @return list of expired sessions
     */
    @NotNull
    List<IntfSessionData> processExpiration();

    /**
     * Update session data in cache and returns the result.
     *
     * @param sessionData session object
     * @return new session
     */
    @NotNull IntfSessionData updateCache(@NotNull IntfSessionData sessionData);

    /**
     * Update password of session.
     *
     * @param sessionId Session number.
     * @param keyStoreName Keystore name.
     * @param keyStorePassword Keystore password.
     * @return updated session
     * @throws ResultException If keystore cannot be processed.
     */
    @NotNull IntfSessionData updatePassword(@NotNull SessionId sessionId,
                                            @NotNull String keyStoreName,
                                            @NotNull KeyStorePassword keyStorePassword) throws ResultException;
}
