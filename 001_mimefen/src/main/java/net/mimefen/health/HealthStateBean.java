package net.mimefen.health;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Represents the general state of the application.
 * It can be {@link HealthState#UP} and all connected
 * components are up or {@link HealthState#DOWN} if
 * at least one component is down.
 *
 * @see HealthCheckType
 * @see HealthState
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class HealthStateBean {

  /**
   * Kept for callers only. Just status and checks are serialized.
   */
  @JsonIgnore
  private final boolean unhealthy;

  @JsonProperty("status")
  private HealthState status;

  @JsonProperty("checks")
  private HashMap<HealthCheckType, HealthEntry> checks;

  /**
   * Creates a new health state bean instance. This constructor automatically
   * calculates the overall health state corresponding to the given health checks.
   */
  public HealthStateBean(boolean useDetails, @NotNull List<HealthCheck> healthChecks) {
    // An empty list counts as unhealthy, so the status is DOWN when no check applies.
    this.unhealthy = healthChecks.isEmpty() || healthChecks.stream()
        .anyMatch(healthCheck -> !healthCheck.isHealthy());
    this.status = this.unhealthy ? HealthState.DOWN : HealthState.UP;
    // Without details, or with no checks, the map stays null and NON_NULL drops "checks" from the
    // JSON.
    if (useDetails && !healthChecks.isEmpty()) {
      checks = new HashMap<>();
      for (HealthCheck healthCheck : healthChecks) {
        checks.put(healthCheck.getType(), new HealthEntry(healthCheck.isHealthy()));
      }
    }
  }

  /**
   * Returns true if the state is unhealthy
   *
   * @return true = unhealthy
   */
  public boolean isUnhealthy() {
    return unhealthy;
  }

  /**
   * Per-check JSON entry holding the status and the time the entry was built.
   */
  static class HealthEntry {

    @JsonProperty("status")
    private HealthState status;
    private final ZonedDateTime time;

    public HealthEntry(boolean isHealthy) {
      // The time is taken when the bean is built, not when it is serialized.
      this.time = ZonedDateTime.now(ZoneId.of("GMT"));
      this.status = isHealthy ? HealthState.UP : HealthState.DOWN;
    }

    @JsonProperty("time")
    public String getTime() {
      // X prints the zone offset. Since the time is in GMT, the offset is zero, so the string ends
      // with "Z".
      DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssX");
      return time.format(formatter);
    }
  }
}
