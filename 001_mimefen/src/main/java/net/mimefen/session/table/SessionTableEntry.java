/*
 * Describes one session as a row of the session table: its id, state, expiry, credential provider,
 * file count and sizes, user name with admin flag, and last access time. Every field starts with a
 * non-null value, so under NON_NULL inclusion a freshly built entry serializes every property. A
 * property disappears from the output only when a String or SessionState setter is given null. The
 * class only stores values and performs no checks, so ranges and consistency between fields depend
 * entirely on the code that fills it.
 */
package net.mimefen.session.table;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import net.mimefen.session.SessionState;

/**
 * Entry object to store detailed information about a session in the session table.
 */
@Schema(
        name = "Session_TableEntry",
        accessMode = Schema.AccessMode.READ_ONLY,
        description = "Stores detailed information about a single session entry in the session table."
)
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class SessionTableEntry {

    @Schema(
            defaultValue = "",
            description = "Unique id of the session."
    )
    @JsonProperty("sessionId")
    private String sessionId = "";

    /**
     * Defaults to SessionState.UNKNOWN, so an entry whose state was never set still reports a
     * state instead of being left out of the JSON.
     */
    @Schema(
            defaultValue = "unknown",
            description = "State of the session."
    )
    @JsonProperty("sessionState")
    private SessionState sessionState = SessionState.UNKNOWN;

    /**
     * Like lastAccess, this stays 0 until its setter is called, so 0 is what an entry reports when
     * the value was never filled in.
     */
    @Schema(
            defaultValue = "0",
            description = "Time in seconds when the session will expire."
    )
    @JsonProperty("sessionExpiration")
    private long sessionExpiration = 0;

    /**
     * An empty string, not null, marks the local provider, so code that needs to detect the local
     * case must test for emptiness rather than for null.
     */
    @Schema(
            defaultValue = "",
            description = "The ID of the external credential provider used to create the session. "
                    + "Empty if local provider was used."
    )
    @JsonProperty("providerId")
    private String providerId = "";

    @Schema(
            defaultValue = "0",
            description = "Number of files saved in the session."
    )
    @JsonProperty("fileCount")
    private long fileCount = 0;

    /**
     * fileSize and fileSizeHistory split one session's storage without overlap: current files
     * count in fileSize, older versions in fileSizeHistory. For example, 3 files of 400 bytes each
     * plus 800 bytes of history give fileCount 3, fileSize 1200, fileSizeHistory 800, and 2000
     * bytes in total.
     */
    @Schema(
            defaultValue = "0",
            description = "Total size in bytes of all files saved in the session, excluding history entries."
    )
    @JsonProperty("fileSize")
    private long fileSize = 0;

    @Schema(
            defaultValue = "0",
            description = "Total size in bytes of all history files stored in the session, except the active file entry."
    )
    @JsonProperty("fileSizeHistory")
    private long fileSizeHistory = 0;

    /**
     * Empty both for anonymous sessions and for users that are unknown, so an empty userName on
     * its own cannot tell those two cases apart.
     */
    @Schema(
            defaultValue = "",
            description = "Username of the authenticated user or empty if unknown or it is an anonymous session."
    )
    @JsonProperty("userName")
    private String userName = "";

    /**
     * The JSON name is pinned to "isAdmin" by the annotation, while the Java accessors are named
     * isAdmin() and setAdmin(boolean).
     */
    @Schema(
            defaultValue = "",
            description = "Set if the user has administrator rights."
    )
    @JsonProperty("isAdmin")
    private boolean isAdmin = false;

    @Schema(
            defaultValue = "0",
            description = "UTC time of the last access to the session."
    )
    @JsonProperty("lastAccess")
    private long lastAccess = 0L;

    // GETTER/SETTER

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public SessionState getSessionState() {
        return sessionState;
    }

    public void setSessionState(SessionState sessionState) {
        this.sessionState = sessionState;
    }

    public long getSessionExpiration() {
        return sessionExpiration;
    }

    public void setSessionExpiration(long sessionExpiration) {
        this.sessionExpiration = sessionExpiration;
    }

    public long getFileCount() {
        return fileCount;
    }

    public void setFileCount(long fileCount) {
        this.fileCount = fileCount;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public long getFileSizeHistory() {
        return fileSizeHistory;
    }

    public void setFileSizeHistory(long fileSizeHistory) {
        this.fileSizeHistory = fileSizeHistory;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public long getLastAccess() {
        return lastAccess;
    }

    public void setLastAccess(long lastAccess) {
        this.lastAccess = lastAccess;
    }

    public boolean isAdmin() {
        return isAdmin;
    }

    public void setAdmin(boolean admin) {
        isAdmin = admin;
    }

    public String getProviderId() {
        return providerId;
    }

    public void setProviderId(String providerId) {
        this.providerId = providerId;
    }

}
