package net.mimefen.server.status;

import net.mimefen.health.HealthState;

import org.jetbrains.annotations.NotNull;

/**
 * The state of a storage or client at one moment, with a text that says why.
 */
public class HealthStatus {

    private final HealthState state;
    private final String message;

    private HealthStatus(@NotNull HealthState state, @NotNull String message) {
        this.state = state;
        this.message = message;
    }

    @NotNull
    public static HealthStatus create(@NotNull HealthState state, @NotNull String message) {
        return new HealthStatus(state, message);
    }

    @NotNull
    public static HealthStatus createUp() {
        return new HealthStatus(HealthState.UP, "");
    }

    @NotNull
    public static HealthStatus createDown(@NotNull String message) {
        return new HealthStatus(HealthState.DOWN, message);
    }

    @NotNull
    public HealthState getState() {
        return state;
    }

    @Override
    public String toString() {
        return state + (message.isEmpty() ? "" : ": " + message);
    }
}
