package net.mimefen.server.status;

import java.util.concurrent.atomic.AtomicReference;

import net.mimefen.health.HealthState;

import org.jetbrains.annotations.NotNull;

/**
 * Health state held in an AtomicReference, so a state set on one thread is seen by readers on
 * others. It starts DOWN unless a state is given.
 */
public class ServerStatus {

    /**
     * State of the service.
     */
    protected AtomicReference<HealthState> healthState = new AtomicReference<>(HealthState.DOWN);

    /**
     * Create default service status object.
     */
    public static ServerStatus create() {
        return new ServerStatus(HealthState.DOWN);
    }

    /**
     * Create service status object with the given state.
     */
    public static ServerStatus create(@NotNull HealthState healthState) {
        return new ServerStatus(healthState);
    }

    /**
     * Hidden constructor.
     */
    private ServerStatus(@NotNull HealthState healthState) {
        this.healthState.set(healthState);
    }

    @NotNull
    public HealthState getState() {
        return healthState.get();
    }

    public void setState(@NotNull HealthState state) {
        this.healthState.set(state);
    }

}
