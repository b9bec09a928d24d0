/*
 * Holds a point-in-time snapshot of all sessions for a JSON response: aggregate counters, the
 * total disk usage of the session base folder, the id of the requesting session, and one
 * SessionTableEntry per session in sessionList. Callers fill it through the setters or by
 * appending to the list that getSessionList returns. Jackson writes each field under the name
 * given in its @JsonProperty and, because of NON_NULL inclusion, skips only fields that were
 * explicitly set to null.
 */
package net.mimefen.session.table;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

/**
 * Object to store session table information.
 */
@Schema(
        name = "Session_Table",
        accessMode = Schema.AccessMode.READ_ONLY,
        description = "General information about the sessions and detailed information about each session."
)
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class SessionTable {

    /**
     * Set at construction to the current epoch milliseconds, so the serialized value is the moment
     * this object was built unless setTimestamp overrides it; the schema default of 0 only
     * documents the API and is never the starting value.
     */
    @Schema(
            defaultValue = "0",
            description = "UTC time when the query was executed."
    )
    @JsonProperty("timestamp")
    private long timestamp = Instant.now().toEpochMilli();

    /**
     * The three state counters and sessionCount are independent fields. Nothing here keeps them
     * consistent with each other or with sessionList.size(), so whoever fills the table must set
     * each of them.
     */
    @Schema(
            defaultValue = "0",
            description = "Total number of active sessions."
    )
    @JsonProperty("activeSessions")
    private long activeSessions = 0L;

    @Schema(
            defaultValue = "0",
            description = "Total number of expired sessions."
    )
    @JsonProperty("expiredSessions")
    private long expiredSessions = 0L;

    @Schema(
            defaultValue = "0",
            description = "Total number of sessions that have not yet been initialized or are currently expiring."
    )
    @JsonProperty("unstableSessions")
    private long unstableSessions = 0L;

    @Schema(
            defaultValue = "0",
            description = "Total number of sessions."
    )
    @JsonProperty("sessionCount")
    private long sessionCount = 0L;

    @Schema(
            defaultValue = "0",
            description = "Total size in bytes required by all sessions together on the hard disk in the base folder."
    )
    @JsonProperty("sessionDiskUsage")
    private long sessionDiskUsage = 0L;

    /**
     * Starts as an empty string rather than null, so under NON_NULL inclusion it is still written
     * as "" when never set; only an explicit setSessionId(null) removes it from the output.
     */
    @Schema(
            description = "Session ID of the session that requested the session table."
    )
    @JsonProperty("sessionId")
    private String sessionId = "";

    /**
     * Starts as an empty mutable list, so entries can be appended directly to the list returned by
     * getSessionList without calling the setter first.
     */
    @Schema(
            description = "List of all sessions and detailed information about each session."
    )
    @JsonProperty("sessionList")
    private List<SessionTableEntry> sessionList = new ArrayList<>();

    // GETTER/SETTER

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getActiveSessions() {
        return activeSessions;
    }

    public void setActiveSessions(long activeSessions) {
        this.activeSessions = activeSessions;
    }

    public long getExpiredSessions() {
        return expiredSessions;
    }

    public void setExpiredSessions(long expiredSessions) {
        this.expiredSessions = expiredSessions;
    }

    public long getUnstableSessions() {
        return unstableSessions;
    }

    public void setUnstableSessions(long unstableSessions) {
        this.unstableSessions = unstableSessions;
    }

    public long getSessionCount() {
        return sessionCount;
    }

    public void setSessionCount(long sessionCount) {
        this.sessionCount = sessionCount;
    }

    public List<SessionTableEntry> getSessionList() {
        return sessionList;
    }

    public void setSessionList(List<SessionTableEntry> sessionList) {
        // Stores the given list itself, not a copy, so later changes the caller makes to it show
        // up in this table; passing null drops sessionList from the JSON.
        this.sessionList = sessionList;
    }

    public long getSessionDiskUsage() {
        return sessionDiskUsage;
    }

    public void setSessionDiskUsage(long sessionDiskUsage) {
        this.sessionDiskUsage = sessionDiskUsage;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

}
