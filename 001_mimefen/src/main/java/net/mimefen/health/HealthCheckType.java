package net.mimefen.health;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.jetbrains.annotations.NotNull;

/**
 * Health check types with their relative URL paths.
 */
public enum HealthCheckType {

  /**
   * Only REST and SOAP set checkPathState, so only their paths are consulted by
   * HealthCheckHolder.isUnhealthyPath.
   */
  @JsonProperty("live")
  LIVE("/live", false),

  @JsonProperty("ready")
  READY("/ready", false),

  @JsonProperty("rest")
  REST("/rest", true),

  @JsonProperty("soap")
  SOAP("/soap", true);

  private final String path;
  private final boolean checkPathState;

  HealthCheckType(@NotNull String path, boolean isCheckPathState) {
    this.path = path;
    this.checkPathState = isCheckPathState;
  }

  /**
   * Returns the URL relative path
   *
   * @return relative path
   */
  @NotNull
  public String getPath() {
    return path;
  }

  public boolean isCheckPathState() {
    return checkPathState;
  }
}
