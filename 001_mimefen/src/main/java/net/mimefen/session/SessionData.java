package net.mimefen.session;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;

import net.mimefen.result.Result;
import net.mimefen.result.ResultException;
import net.mimefen.session.options.ISessionOptions;
import net.mimefen.session.options.LoginOptions;
import net.mimefen.system.keystore.KeyStorePassword;
import net.mimefen.ws.rest.auth.UserCredentials;
import net.mimefen.ws.rest.token.TokenProvider;

import org.jetbrains.annotations.NotNull;

/**
 * The SessionData class represents the session context of the rest api
 */
public class SessionData extends AbstractSessionData {
    @JsonProperty
    private int errorCode;

    /**
     * Create session using default login options
     */
    @JsonCreator
    public SessionData() {
        this(LoginOptions.instance());
    }

    /**
     * Create session using login options
     *
     * @param loginOptions login options with session id set
     */
    public SessionData(@NotNull LoginOptions loginOptions) {
        super(loginOptions.getUserCredentials());
        this.state = SessionState.OK;
        this.lastAccess = Instant.now();
        this.providerId = loginOptions.getProviderId();
        this.userCredentials = loginOptions.getUserCredentials();
        // Without a session id the session is marked UNKNOWN. It keeps the randomly created id
        // from the base class, and getResult reports the token as not found.
        if (loginOptions.getSessionId().isEmpty()) {
            this.errorCode = net.mimefen.result.Error.WEBSERVICE_SESSION_TOKEN_NOT_FOUND.getCode();
            this.state = SessionState.UNKNOWN;
        } else {
            this.state = SessionState.OK;
            this.sessionId = loginOptions.getSessionId();
            this.errorCode = Result.SUCCESS.getCode();
        }
    }

    /**
     * Create error session
     *
     * @param result result with error to create session for
     */
    public SessionData(@NotNull Result result) {
        // Error sessions carry empty credentials and no tokens, and their state is UNKNOWN.
        super(new UserCredentials());
        this.errorCode = result.getCode();
        this.state = SessionState.UNKNOWN;
        this.lastAccess = Instant.now();
    }

    /**
     * Create session using token provider, login options and session options
     *
     * @param tokenProvider  token provider for access token
     * @param loginOptions   login options
     * @param sessionOptions session options
     */
    public SessionData(@NotNull TokenProvider tokenProvider, @NotNull LoginOptions loginOptions, @NotNull ISessionOptions sessionOptions) throws ResultException {
        super(new UserCredentials());
        this.lastAccess = Instant.now();
        this.providerId = loginOptions.getProviderId();
        this.userCredentials = loginOptions.getUserCredentials();
        if (loginOptions.getSessionId().isEmpty()) {
            this.errorCode = net.mimefen.result.Error.WEBSERVICE_SESSION_TOKEN_NOT_FOUND.getCode();
            this.state = SessionState.UNKNOWN;
        } else {
            this.state = SessionState.OK;
            this.sessionId = loginOptions.getSessionId();
            // Tokens are issued only for a known session id. A failed issue aborts construction
            // with the provider's result.
            Result result = updateToken(tokenProvider, sessionOptions, loginOptions);
            if (result.isError()) {
                this.errorCode = result.getCode();
                throw new ResultException(result);
            }
            this.errorCode = result.getCode();
        }
        // Runs for UNKNOWN sessions as well, but not when token creation has thrown.
        userCredentials.addLocalKeyStore(sessionOptions.getKeyStoreFolder());
    }

    /**
     * @return Depending on the session state, see {@link #getState()} Result
     */
    @Override
    @NotNull
    public Result getResult() {
        // Turns the stored numeric code back into a result; the code is SUCCESS's code for a valid
        // session.
        return Result.build(net.mimefen.result.Error.getName(this.errorCode));
    }

    /**
     * Update the password of a keystore
     *
     * @param keyStoreName     name of keystore to update password
     * @param keyStorePassword password
     * @return result of the update
     */
    @Override
    @NotNull
    public Result updatePassword(@NotNull String keyStoreName, @NotNull KeyStorePassword keyStorePassword) {
        return userCredentials.updatePassword(keyStoreName, keyStorePassword);
    }


}
