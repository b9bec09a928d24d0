/*
 * Readiness check that reads and changes the state of a shared ServerStatus, so every holder of
 * that status sees the same state.
 */
package net.mimefen.health;

import net.mimefen.server.status.ServerStatus;

import org.jetbrains.annotations.NotNull;

/**
 * Server health state
 */
public class ServerHealthCheck extends AbstractHealthCheck {

  private final ServerStatus serverStatus;

  public ServerHealthCheck(@NotNull ServerStatus serverStatus) {
    this.serverStatus = serverStatus;
  }

  @Override
  @NotNull
  public HealthCheckType getType() {
    // READY has no path check, so this check never blocks request paths.
    return HealthCheckType.READY;
  }

  @Override
  @NotNull
  public HealthState getState() {
    return serverStatus.getState();
  }

  @Override
  public void down() {
    serverStatus.setState(HealthState.DOWN);
  }

  @Override
  public void up() {
    serverStatus.setState(HealthState.UP);
  }
}
