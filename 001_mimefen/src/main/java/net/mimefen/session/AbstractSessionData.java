package net.mimefen.session;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;
import java.time.temporal.ChronoUnit;

import net.mimefen.id.SessionId;
import net.mimefen.result.Result;
import net.mimefen.result.ResultException;
import net.mimefen.session.credentials.IUserCredentials;
import net.mimefen.session.options.ISessionOptions;
import net.mimefen.session.options.LoginOptions;
import net.mimefen.session.table.SessionTableEntry;
import net.mimefen.session.token.TokenType;
import net.mimefen.ws.rest.token.TokenProvider;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.TestOnly;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract session data
 */
public abstract class AbstractSessionData implements IntfSessionData {
    protected static final Logger LOGGER = LoggerFactory.getLogger(AbstractSessionData.class);
    /**
     * No default here; subclass constructors must set it, because verifyState, isActive and
     * isExpired dereference it.
     */
    @JsonProperty
    protected SessionState state;
    @JsonProperty
    protected Instant sessionExpiration = Instant.now();
    @JsonProperty
    protected SessionId sessionId = SessionId.create();
    /**
     * Identifies the provider the session originates from; empty until a subclass sets it.
     */
    @JsonProperty
    protected String providerId = "";
    @JsonProperty
    protected Instant lastAccess = Instant.now();
    @JsonProperty
    protected String accessToken = "";
    @JsonProperty
    protected String refreshToken = "";
    @JsonProperty
    protected IUserCredentials userCredentials;

    /**
     * Construct implementation of IntfSessionData
     *
     * @param userCredentials user credentials
     */
    public AbstractSessionData(@NotNull IUserCredentials userCredentials) {
        super();
        this.userCredentials = userCredentials;
    }

    /**
     * Get state from session object
     *
     * @return SessionState
     */
    @Override
    @NotNull
    public SessionState getState() {
        return this.state;
    }

    /**
     * @return the session Id if there is one
     */
    @Override
    @NotNull
    public SessionId getSessionId() {
        return this.sessionId;
    }

    /**
     * Verify session state before executing operations on the session data
     *
     * @throws ResultException Exception with fault result for session's state
     */
    @Override
    public void verifyState() throws ResultException {
        // OK passes silently. UNKNOWN and EXPIRED map to distinct error results.
        if (this.state.equals(SessionState.UNKNOWN)) {
            throw new ResultException(Result.build(net.mimefen.result.Error.WEBSERVICE_SESSION_TOKEN_NOT_FOUND));
        } else if (this.state.equals(SessionState.EXPIRED)) {
            throw new ResultException(Result.build(net.mimefen.result.Error.WEBSERVICE_SESSION_EXPIRED));
        }
    }

    /**
     * Is session active?
     *
     * @return {@code true} if state is OK, otherwise {@code false}
     */
    @Override
    public boolean isActive() {
        return this.state.equals(SessionState.OK);
    }

    /**
     * Set session state {@code SessionState.Expired}
     */
    @Override
    public void setExpired() {
        this.state = SessionState.EXPIRED;
    }

    /**
     * Check session expiration and update session state accordingly
     *
     * @return {@code true} if State is expired, otherwise {@code false}
     */
    @Override
    public boolean isExpired() {
        // EXPIRED is final: once set, a later expiration date does not revive the session.
        if (this.state.equals(SessionState.EXPIRED)) return true;
        final boolean isExpired = sessionExpiration.isBefore(Instant.now());
        if (isExpired) {
            this.state = SessionState.EXPIRED;
            return true;
        }
        // Any other state is overwritten, so an UNKNOWN session whose expiration still lies ahead
        // becomes OK here.
        this.state = SessionState.OK;
        return false;
    }

    /**
     * Return access token or refresh token
     *
     * @param tokenType Token type
     * @return Token string or empty string
     */
    @Override
    @NotNull
    public String getToken(TokenType tokenType) {
        switch (tokenType) {
            case REFRESH:
                return refreshToken;
            case ACCESS:
            default:
                return accessToken;
        }
    }

    /**
     * Get session expiration in seconds
     *
     * @return seconds
     */
    @Override
    public long getSessionExpiration() {
        // Truncates toward zero and turns negative once expired. An expiration 90.7 s ahead gives
        // 90; one 5 s past gives -5.
        return ChronoUnit.SECONDS.between(Instant.now(), sessionExpiration);
    }

    /**
     * Set session expiration for session
     *
     * @param sessionExpiration The instant, at which the session expires
     */
    @Override
    public void setSessionExpiration(Instant sessionExpiration) {
        this.sessionExpiration = sessionExpiration;
        // Changing the expiration also counts as an access.
        this.lastAccess = Instant.now();
    }

    /**
     * Build session token from session data
     *
     * @return session token
     */
    @Override
    public SessionToken buildSessionToken() {
        SessionToken sessionToken = new SessionToken();
        // Empty tokens are not passed on, leaving the SessionToken defaults in place.
        if (!StringUtils.isEmpty(this.accessToken)) sessionToken.setToken(this.accessToken);
        if (!StringUtils.isEmpty(this.refreshToken)) sessionToken.setRefreshToken(this.refreshToken);
        sessionToken.setExpiresIn(getSessionExpiration());
        return sessionToken;
    }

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
    @Override
    public Result updateToken(@NotNull TokenProvider tokenProvider, @NotNull ISessionOptions sessionOptions, @NotNull LoginOptions loginOptions) {
        // The expiration is renewed before the branch, so it applies even when the login options
        // supply a token.
        sessionExpiration = sessionOptions.calcExpiration(TokenType.ACCESS);
        // A preset token skips the provider entirely and leaves any existing refresh token
        // unchanged.
        if (!StringUtils.isEmpty(loginOptions.getToken())) {
            this.accessToken = loginOptions.getToken();
            return Result.SUCCESS;
        }
        try {
            this.accessToken = tokenProvider.provideAccessToken(sessionId, Instant.now(), sessionExpiration, userCredentials);
            if (loginOptions.isCreateRefreshToken()) {
                // The refresh token gets its own, separately calculated expiration. If this call
                // fails, the new access token is already stored.
                this.refreshToken = tokenProvider.provideRefreshToken(sessionId, Instant.now(), sessionOptions.calcExpiration(TokenType.REFRESH));
            }
            return Result.SUCCESS;
        } catch (ResultException ex) {
            // Provider failures are returned as a result, not thrown.
            return ex.getResult();
        }
    }

    /**
     * Get user credentials of user associated with session
     *
     * @return user credentials
     */
    @Override
    @NotNull
    public IUserCredentials getUserCredentials() {
        return userCredentials;
    }

    /**
     * Update user credentials
     * This method should only be used for test cases!
     *
     * @param userCredentials new user credential object
     */
    @TestOnly
    @Override
    public void updateUserCredentials(@NotNull IUserCredentials userCredentials) {
        this.userCredentials = userCredentials;
    }

    @Override
    @NotNull
    public String getProviderId() {
        return providerId;
    }

    /**
     * Build session table entry
     *
     * @return session table entry representing session data
     */
    @Override
    @NotNull
    public SessionTableEntry buildSessionEntry() {
        SessionTableEntry sessionTableEntry = new SessionTableEntry();
        sessionTableEntry.setSessionId(getSessionId().getId());
        sessionTableEntry.setSessionState(getState());
        // Last access is sent as epoch milliseconds, while the expiration is sent as remaining
        // seconds and may be negative.
        sessionTableEntry.setLastAccess(lastAccess.toEpochMilli());
        sessionTableEntry.setSessionExpiration(getSessionExpiration());
        sessionTableEntry.setUserName(getUserCredentials().getUserName());
        sessionTableEntry.setAdmin(getUserCredentials().isAdmin());
        sessionTableEntry.setProviderId(getProviderId());
        return sessionTableEntry;
    }
}
