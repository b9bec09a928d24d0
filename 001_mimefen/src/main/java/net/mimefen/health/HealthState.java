/*
 * Two health states, written to JSON under the names UP and DOWN.
 */
package net.mimefen.health;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum HealthState {

  @JsonProperty("UP")
  UP,

  @JsonProperty("DOWN")
  DOWN
}
