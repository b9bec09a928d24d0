package net.mimefen.ws.rest.token;

import java.time.Instant;

import net.mimefen.id.SessionId;
import net.mimefen.result.ResultException;
import net.mimefen.session.credentials.IUserCredentials;

import org.jetbrains.annotations.NotNull;

/**
 * Issues string tokens for a session. The caller sets the validity window through issuedAt and
 * expiresAt. Only the access token also receives the user credentials.
 */
public interface TokenProvider {
    /**
     * Generates an access token for the given session.
     *
     * @param sessionId       Session identifier to be provided inside the token
     * @param issuedAt        Point in time the token is issued
     * @param expiresAt       Point in time the token expires
     * @param userCredentials Credential object used to authenticate the session
     * @return generated token instance, as String
     * @throws ResultException in case the token can not be generated
     */
    @NotNull
    String provideAccessToken(@NotNull SessionId sessionId, @NotNull Instant issuedAt, @NotNull Instant expiresAt,
                              @NotNull IUserCredentials userCredentials) throws ResultException;

    /**
     * Generates a refresh token for the given session.
     *
     * @param sessionId Session identifier to be provided inside the token
     * @param issuedAt  Point in time the token is issued
     * @param expiresAt Point in time the token expires
     * @return generated token instance, as String
     * @throws ResultException in case the token can not be generated
     */
    @NotNull
    String provideRefreshToken(@NotNull SessionId sessionId, @NotNull Instant issuedAt, @NotNull Instant expiresAt) throws ResultException;
}
