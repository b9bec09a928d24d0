package net.mimefen.session;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import org.jetbrains.annotations.Nullable;

/**
 * The possible session states of a {@link SessionData} instance
 */
@Schema(name = "Session_State", enumAsRef = true, defaultValue = "unknown")
public enum SessionState {
    /**
     * The requested session is unknown
     */
    @JsonProperty(value = "unknown")
    UNKNOWN,
    /**
     * The current session is ok
     */
    @JsonProperty(value = "ok")
    OK,
    /**
     * The session is expired
     */
    @JsonProperty(value = "expired")
    EXPIRED;

    /**
     * Case-insensitive, e.g. "Expired" gives EXPIRED. Null gives null, and unknown text throws
     * IllegalArgumentException.
     */
    @Nullable
    public static SessionState fromString(@Nullable String state) throws IllegalArgumentException {
        return state == null ? null : SessionState.valueOf(state.toUpperCase());
    }

    /**
     * Produces the same lowercase names used in JSON, e.g. "ok".
     */
    public String value() {
        return this.name().toLowerCase();
    }
}
