package net.mimefen.session;

import java.io.Serializable;
import java.time.Instant;

import net.mimefen.id.SessionId;
import net.mimefen.result.Result;
import net.mimefen.result.ResultException;
import net.mimefen.session.credentials.IUserCredentials;
import net.mimefen.session.options.ISessionOptions;
import net.mimefen.session.options.LoginOptions;
import net.mimefen.session.table.SessionTableEntry;
import net.mimefen.session.token.TokenType;
import net.mimefen.system.keystore.KeyStorePassword;
import net.mimefen.ws.rest.token.TokenProvider;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.TestOnly;

/**
 * The SessionData class represents the session context of the rest api
 */
public interface IntfSessionData extends Serializable {
    /**
     * @return Depending on the session state, see {@link #getState()} Result
     */
    @NotNull Result getResult();

    /**
     * @return Session state - see {@link SessionState}
     */
    @NotNull SessionState getState();

    /**
     * @return the session Id if there is one
     */
    @NotNull SessionId getSessionId();

    /**
     * Verify session state before executing operations on the session data
     *
     * @throws ResultException Exception with fault result for session's state
     */
    void verifyState() throws ResultException;

    /**
     * Is session active?
     *
     * @return {@code true} if state is OK, otherwise {@code false}
     */
    boolean isActive();

    /**
     * Set session state {@code SessionState.Expired}
     */
    void setExpired();

    /**
     * Check session expiration and update session state accordingly
     *
     * @return {@code true} if State is expired, otherwise {@code false}
     */
    boolean isExpired();

    /**
     * Provider, that the session originates from
     *
     * @return provider id
     */
    @NotNull String getProviderId();

    /**
     * Get user credentials of user associated with session
     *
     * @return user credentials
     */
    @NotNull IUserCredentials getUserCredentials();

    /**
     * Update user credentials
     * This method should only be used for test cases!
     *
     * @param userCredentials new user credential object
     */
    @TestOnly
    void updateUserCredentials(@NotNull IUserCredentials userCredentials);

    /**
     * Update the password of a keystore
     *
     * @param keyStoreName     name of keystore to update password
     * @param keyStorePassword password
     * @return result of the update
     */
    @NotNull Result updatePassword(@NotNull String keyStoreName, @NotNull KeyStorePassword keyStorePassword);

    /**
     * Return access token or refresh token
     *
     * @param tokenType Token type
     * @return Token string or empty string
     */
    @NotNull String getToken(TokenType tokenType);

    /**
     * Get session expiration in seconds
     *
     * @return seconds
     */
    long getSessionExpiration();

    /**
     * Set session expiration for session
     *
     * @param sessionExpiration The instant, at which the session expires
     */
    void setSessionExpiration(Instant sessionExpiration);

    /**
     * Build session token from session data
     *
     * @return session token
     */
    SessionToken buildSessionToken();

    /**
     * Update access and refresh tokens
     * This method will update all tokens. If no refresh token is provides, no refresh token will be provided.
     * Make sure to provide properly initialized TokenProvider. Login Options may set initial access token.
     * Session must have initial user credentials set.
     *
     * @param tokenProvider  token provider to rerturn access and possibly refresh token
     * @param sessionOptions session options
     * @param loginOptions   login options
     * @return result with session token on success, otherwise error result
     */
    Result updateToken(@NotNull TokenProvider tokenProvider, @NotNull ISessionOptions sessionOptions, @NotNull LoginOptions loginOptions);

    /**
     * Build session table entry
     *
     * @return session table entry representing session data
     */
    @NotNull SessionTableEntry buildSessionEntry();
}
