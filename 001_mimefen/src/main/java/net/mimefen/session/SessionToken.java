/*
 * Holds the JSON body returned for a session: access token, refresh token and the seconds until
 * expiry, written with expiresIn first and ignoring unknown input properties. Both token fields
 * start empty and their setters drop null, so NON_NULL inclusion never omits them, and a missing
 * refresh token is sent as an empty string.
 */
package net.mimefen.session;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import io.swagger.v3.oas.annotations.media.Schema;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The SessionToken represents the rest api response field data of a new session
 */
@Schema(name = "Auth_SessionToken", description = "Session token", accessMode = Schema.AccessMode.READ_ONLY)
@JsonInclude(value = JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder({"expiresIn", "token", "refreshToken"})
public class SessionToken {

    @NotNull
    private String token = "";

    @NotNull
    private String refreshToken = "";
    private long expiresIn;

    @Schema(description = "The access token string as issued by the server.",
            required = true, accessMode = Schema.AccessMode.READ_ONLY)
    @JsonProperty(value = "token", required = true)
    public @NotNull String getToken() {
        return token;
    }

    public void setToken(@Nullable String token) {
        // Null is skipped rather than stored, keeping the @NotNull getter contract; the earlier
        // value, empty by default, stays.
        if (token != null) this.token = token;
    }

    @Schema(description = "The refresh token string as issued by the server. When the access token expires, this token can be used to request a new access token.", accessMode = Schema.AccessMode.READ_ONLY)
    @JsonProperty(value = "refreshToken")
    public @NotNull String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(@Nullable String refreshToken) {
        // Same null guard as setToken.
        if (refreshToken != null) this.refreshToken = refreshToken;
    }

    @Schema(description = "If the access token expires, the duration of time in seconds the access token is granted for.", accessMode = Schema.AccessMode.READ_ONLY)
    @JsonProperty(value = "expiresIn")
    public long getExpiresIn() {
        return expiresIn;
    }

    public void setExpiresIn(long expiresIn) {
        // No range check: an expiry already past arrives as zero or a negative count and is kept
        // as given.
        this.expiresIn = expiresIn;
    }

}
