package net.mimefen.health;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class HealthCheckHolder {

  /**
   * One check per type. Adding a check whose type is already present replaces the earlier one.
   */
  private final Map<HealthCheckType, HealthCheck> healthChecks = new ConcurrentHashMap<>();
  /**
   * Holds only types with checkPathState set, keyed by their path without a trailing slash.
   */
  private final Map<String, HealthCheck> pathChecks = new ConcurrentHashMap<>();

  public HealthCheckHolder(HealthCheck... healthChecks) {
    for (HealthCheck healthCheck : healthChecks) {
      addCheck(healthCheck);
    }
  }

  /**
   * Adds the given health check to the holder. If the type already exists,
   * the health check will be overwritten.
   *
   * @param healthCheck health check instance
   */
  public void addCheck(@NotNull HealthCheck healthCheck) {
    healthChecks.put(healthCheck.getType(), healthCheck);
    if (healthCheck.getType().isCheckPathState()) {
      pathChecks.put(StringUtils.removeEnd(healthCheck.getType().getPath(), "/"), healthCheck);
    }
  }

  /**
   * Returns true if the given health check is healthy
   *
   * @param healthCheckType type to check
   * @return true = healthy
   */
  public boolean isHealthy(HealthCheckType healthCheckType) {
    HealthCheck healthCheck = healthChecks.get(healthCheckType);

    if (healthCheck == null) {
      // An unregistered type counts as unhealthy.
      return false; // unhealthy
    }
    return healthCheck.isHealthy();
  }

  /**
   * Returns true if all health checks are healthy
   *
   * @return true = all are healthy
   */
  public boolean isHealthy() {
    // An empty holder reports healthy here, whereas HealthStateBean reports DOWN for an empty
    // list.
    boolean unhealthy = healthChecks.entrySet().stream()
        .anyMatch(healthCheck -> !healthCheck.getValue().isHealthy());

    return !unhealthy;
  }

  /**
   * Returns the state of the health check of the given type. If healthCheckType
   * is {@code null}, the state of all health checks is returned with details.
   *
   * @param healthCheckType state to observe, if {@code null} everything is returned
   * @return state of the health check(s)
   */
  @NotNull
  public HealthStateBean getState(@Nullable HealthCheckType healthCheckType) {
    // With a type, the filtered list may be empty, and the bean then reports DOWN.
    List<HealthCheck> healthChecks = null == healthCheckType ? new ArrayList<>(this.healthChecks.values()) : this.healthChecks.values()
        .stream()
        .filter(healthCheck -> healthCheck.getType().equals(healthCheckType))
        .collect(Collectors.toList());

    return new HealthStateBean(healthCheckType == null, healthChecks);
  }

  /**
   * Changes all health checks to unhealthy
   */
  public void allDown() {
    for (HealthCheck healthCheck : healthChecks.values()) {
      healthCheck.down();
    }
  }

  /**
   * Returns true if the given path health check type is not healthy.
   * False if not existing or healthy.
   *
   * @param path the request path
   * @return true / false if healthy or not existing
   */
  public boolean isUnhealthyPath(@NotNull String path) {
    if (path.isEmpty()) {
      return false;
    }
    // Reduces the request path to its first segment. For example, "/rest/convert/x" becomes
    // "rest/convert/x", then "rest", then "/rest".
    String subPath = StringUtils.prependIfMissing(StringUtils.substringBefore(StringUtils.removeStart(path, "/"), "/"), "/");
    HealthCheck healthCheck = pathChecks.get(subPath);
    // Paths without a registered check count as healthy, so they are never blocked here.
    if (healthCheck == null) {
      return false;
    }
    return !healthCheck.isHealthy();
  }

  /**
   * Changes the health check of the given type to the given state.
   *
   * @param healthCheckType type to modify
   * @param healthState     state to set
   */
  public void changeState(@NotNull HealthCheckType healthCheckType,
                          @NotNull HealthState healthState) {
    HealthCheck healthCheck = healthChecks.get(healthCheckType);
    if (healthCheck == null) {
      // An unregistered type is ignored silently.
      return;
    }
    if (healthState.equals(HealthState.UP)) {
      healthCheck.up();
    } else {
      healthCheck.down();
    }
  }
}
