package net.mimefen.health;

import org.jetbrains.annotations.NotNull;

/**
 * Represents the basic health check which can be changed if it's supported
 */
public interface HealthCheck {

  /**
   * Returns the health check type instance.
   *
   * @return health check instance
   */
  @NotNull
  HealthCheckType getType();

  /**
   * Returns the current state of the health check
   *
   * @return state
   */
  @NotNull
  HealthState getState();

  /**
   * Returns true if the current state is healthy
   *
   * @return true = healthy
   */
  boolean isHealthy();

  /**
   * Changes the current state to unhealthy. If it's not supported,
   * an exception will be thrown.
   */
  void down();

  /**
   * Changes the current state to healthy. If it's not supported,
   * an exception will be thrown.
   */
  void up();

}
