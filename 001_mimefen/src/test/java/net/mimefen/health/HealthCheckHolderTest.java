/*
 * Drives a HealthCheckHolder over a server check and a REST check: state changes, which request
 * paths count as unhealthy, and the JSON of single and combined states.
 */
package net.mimefen.health;

import static org.junit.jupiter.api.Assertions.*;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import net.mimefen.server.status.ServerStatus;

import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.Test;

class HealthCheckHolderTest {

    @Test
    void stateChangesPathsAndState() throws Exception {
        ServerStatus serverStatus = ServerStatus.create();
        ServerStatus restStatus = ServerStatus.create(HealthState.UP);
        // A check for the REST path, with its state held like the server's
        HealthCheck restCheck = new ServerHealthCheck(restStatus) {
            @Override
            public @NotNull HealthCheckType getType() {
                return HealthCheckType.REST;
            }
        };
        HealthCheckHolder holder = new HealthCheckHolder(new ServerHealthCheck(serverStatus), restCheck);

        // The status from ServerStatus.create() is not UP yet, so neither the overall state nor
        // READY nor LIVE is healthy.
        assertFalse(holder.isHealthy());
        assertFalse(holder.isHealthy(HealthCheckType.READY));
        assertFalse(holder.isHealthy(HealthCheckType.LIVE));
        // Changing READY writes through to serverStatus, after which every check is UP.
        holder.changeState(HealthCheckType.READY, HealthState.UP);
        assertEquals(HealthState.UP, serverStatus.getState());
        assertTrue(holder.isHealthy());

        assertFalse(holder.isUnhealthyPath("/rest/convert/x"));
        holder.changeState(HealthCheckType.REST, HealthState.DOWN);
        assertTrue(holder.isUnhealthyPath("/rest/convert/x"));
        // Only a whole first path segment "rest" counts, with or without a leading slash;
        // "/restless", "/ready" and the empty path stay healthy.
        assertTrue(holder.isUnhealthyPath("rest"));
        assertFalse(holder.isUnhealthyPath("/ready"));
        assertFalse(holder.isUnhealthyPath("/restless"));
        assertFalse(holder.isUnhealthyPath(""));

        ObjectMapper objectMapper = new ObjectMapper();
        JsonNode ready = objectMapper.valueToTree(holder.getState(HealthCheckType.READY));
        assertEquals("UP", ready.get("status").asText());
        // The state of a single type carries "status" and no "checks".
        assertFalse(ready.has("checks"));
        JsonNode all = objectMapper.valueToTree(holder.getState(null));
        // The null type combines all checks. It is DOWN because REST is, and it lists each check
        // under "checks" by its lower-case type name.
        assertEquals("DOWN", all.get("status").asText());
        assertEquals("DOWN", all.get("checks").get("rest").get("status").asText());
        assertEquals("UP", all.get("checks").get("ready").get("status").asText());
        // LIVE is still reported unhealthy while READY is UP.
        assertTrue(holder.getState(HealthCheckType.LIVE).isUnhealthy());

        // allDown also sets serverStatus to DOWN, so READY turns unhealthy.
        holder.allDown();
        assertEquals(HealthState.DOWN, serverStatus.getState());
        assertTrue(holder.getState(HealthCheckType.READY).isUnhealthy());
    }
}
