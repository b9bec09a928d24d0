/*
 * Wraps a session identifier string as a value object whose equality and hash code depend only on
 * that string, and which Jackson writes as a single "id" property. Instances come only from the
 * static create methods. Each instance is also a predicate that accepts any SessionId equal to it.
 */
package net.mimefen.id;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;
import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;

/**
 * Turning off is-getter detection keeps isEmpty from being written as an extra "empty" JSON
 * property.
 */
@JsonAutoDetect(isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public final class SessionId implements Predicate<SessionId> {

    @SuppressWarnings("unused")
    @JsonProperty("id")
    private final String id;

    @JsonCreator
    public static SessionId create() {
        // The no-argument creator starts from an empty id, which isEmpty reports as true.
        return new SessionId("");
    }

    public static SessionId create(@NotNull final String id) {
        return new SessionId(id);
    }

    private SessionId(@NotNull String id) {
        this.id = id;
    }

    @NotNull
    public String getId() {
        return id;
    }

    public boolean isEmpty() {
        return id.isEmpty();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final SessionId sessionId = (SessionId) o;
        return Objects.equals(id, sessionId.id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }

    @Override
    public boolean test(@NotNull SessionId sessionId) {
        // Matches by value, so for example a stream filter with this instance keeps only the
        // entries that carry the same id string.
        return sessionId.equals(this);
    }

}
