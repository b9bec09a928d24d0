/*
 * Base for history states that keeps the session id given at construction. Subclasses supply the
 * counter behaviour declared by the interface.
 */
package net.mimefen.document.generator;

import net.mimefen.id.SessionId;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractHistoryState implements HistoryState {
    protected final SessionId sessionId;

    public AbstractHistoryState(@NotNull final SessionId sessionId) {
        this.sessionId = sessionId;
    }

    @NotNull
    @Override
    public SessionId getSessionId() {
        return sessionId;
    }
}
