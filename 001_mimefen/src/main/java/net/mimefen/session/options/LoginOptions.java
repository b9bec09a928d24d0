package net.mimefen.session.options;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import net.mimefen.id.SessionId;
import net.mimefen.session.credentials.IUserCredentials;
import net.mimefen.ws.rest.auth.UserCredentials;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Login options.
 */
@Schema(name = "Auth_LoginOptions", description = "Options for user authentication at logon")
public class LoginOptions {

    @Schema(description = "If enabled (true), a refresh token is also created.")
    @JsonProperty("createRefreshToken")
    private boolean createRefreshToken = false;

    /**
     * Credentials, the header and the token are never serialized, so they must be set through the
     * setters.
     */
    @JsonIgnore
    private @Nullable String httpAuthorizationHeader = null;
    @JsonIgnore
    private @Nullable String username = null;
    @JsonIgnore
    private @Nullable String password = null;
    @JsonIgnore
    private @Nullable String token = null;
    /**
     * Defaults to a fresh UserCredentials, so getUserCredentials never returns null unless a
     * caller passes null to the setter.
     */
    @JsonIgnore
    private IUserCredentials userCredentials = new UserCredentials();

    /**
     * The empty id means "not chosen yet". createSession then asks the generator for a new id and
     * writes it back here; a non-empty id is used as given.
     */
    @JsonIgnore
    private SessionId sessionId = SessionId.create();

    @JsonIgnore
    private String providerId = "";

    /**
     * Returns a new login options instance.
     *
     * @return instance
     */
    public static LoginOptions instance() {
        return new LoginOptions();
    }

    /**
     * Private, so instances come only from instance().
     */
    private LoginOptions() {
        // do nothing
    }

    /**
     * Set the flag to create a refresh token.
     *
     * @param createRefreshToken The value for the flag.
     * @return itself
     */
    public @NotNull LoginOptions setCreateRefreshToken(boolean createRefreshToken) {
        this.createRefreshToken = createRefreshToken;
        return this;
    }

    /**
     * Returns the flag to create a refresh token.
     *
     * @return native flag
     */
    public boolean isCreateRefreshToken() {
        return createRefreshToken;
    }

    /**
     * Sets the http authorization header.
     *
     * @param httpAuthorizationHeader The http authorization header.
     * @return itself
     */
    public @NotNull LoginOptions setHttpAuthorizationHeader(@Nullable String httpAuthorizationHeader) {
        this.httpAuthorizationHeader = httpAuthorizationHeader;
        return this;
    }

    /**
     * Returns the http authorization header.
     *
     * @return the http authorization header
     */
    public @NotNull String getHttpAuthorizationHeader() {
        // A null value comes back as "", so callers cannot tell an unset header from an empty one.
        // getUsername and getPassword behave the same way.
        return httpAuthorizationHeader == null ? "" : httpAuthorizationHeader;
    }

    /**
     * Set user name.
     *
     * @param username String with name.
     * @return itself
     */
    public @NotNull LoginOptions setUsername(@Nullable String username) {
        this.username = username;
        return this;
    }

    /**
     * Returns the username.
     *
     * @return the native username
     */
    public @NotNull String getUsername() {
        return username == null ? "" : username;
    }

    /**
     * Set user password.
     *
     * @param password String with password.
     * @return itself
     */
    public @NotNull LoginOptions setPassword(@Nullable String password) {
        this.password = password;
        return this;
    }

    /**
     * Returns the user password.
     *
     * @return user password
     */
    public @NotNull String getPassword() {
        return password == null ? "" : password;
    }

    /**
     * Unlike the other string getters, this one returns null when no token was set.
     */
    public @Nullable String getToken() {
        return token;
    }

    public @NotNull LoginOptions setToken(@Nullable String token) {
        this.token = token;
        return this;
    }

    /**
     * Returns optional user credentials.
     *
     * @return user credentials
     */
    public @NotNull IUserCredentials getUserCredentials() {
        return userCredentials;
    }

    /**
     * Set user credentials.
     *
     * @param userCredentials credential object
     * @return itself
     */
    public @NotNull LoginOptions setUserCredentials(@NotNull IUserCredentials userCredentials) {
        this.userCredentials = userCredentials;
        return this;
    }

    /**
     * Returns the session id.
     *
     * @return the session id
     */
    public @NotNull SessionId getSessionId() {
        return sessionId;
    }

    /**
     * Sets the session id.
     *
     * @param sessionId The session id.
     * @return itself
     */
    public @NotNull LoginOptions setSessionId(@NotNull SessionId sessionId) {
        this.sessionId = sessionId;
        return this;
    }

    /**
     * Returns the provider id.
     *
     * @return the provider id.
     */
    public @NotNull String getProviderId() {
        return providerId;
    }

    /**
     * Sets the provider id.
     *
     * @param providerId the provider id.
     * @return itself
     */
    public @NotNull LoginOptions setProviderId(@NotNull String providerId) {
        this.providerId = providerId;
        return this;
    }

}
