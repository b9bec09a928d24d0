/*
 * Serializable contract that ties a session id to an integer maximum and an active position, with
 * the active position handed out as a history id.
 */
package net.mimefen.document.generator;

import java.io.Serializable;

import net.mimefen.id.SessionId;
import net.mimefen.ws.rest.document.id.HistoryId;

import org.jetbrains.annotations.NotNull;

public interface HistoryState extends Serializable {
    int increment();

    int getMaximum();

    void setActive(int active);

    @NotNull
    HistoryId getActive();

    @NotNull
    SessionId getSessionId();
}
