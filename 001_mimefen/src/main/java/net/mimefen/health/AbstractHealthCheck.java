/*
 * Base health check whose health is derived from getState; subclasses supply the type, the state
 * and the up/down changes.
 */
package net.mimefen.health;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractHealthCheck implements HealthCheck {

  @Override
  @NotNull
  public abstract HealthCheckType getType();

  @Override
  @NotNull
  public abstract HealthState getState();

  @Override
  public boolean isHealthy() {
    return getState() == HealthState.UP;
  }
}
