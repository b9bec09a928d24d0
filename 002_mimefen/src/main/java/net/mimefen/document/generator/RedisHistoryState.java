/*
 * Tracks, for one document, the highest revision created and the revision now active, both
 * starting at 1.
 */
package net.mimefen.document.generator;

import net.mimefen.id.SessionId;
import net.mimefen.ws.rest.document.id.HistoryId;

import org.jetbrains.annotations.NotNull;

/**
 * Record to handle history
 */
public class RedisHistoryState extends AbstractHistoryState {

    /**
     * Maximum revision
     */
    private Integer maximum;

    /**
     * Active revision
     */
    private Integer active;

    /**
     * Constructor
     *
     * @param sessionId session id
     */
    public RedisHistoryState(@NotNull final SessionId sessionId) {
        super(sessionId);
        this.maximum = 1;
        this.active = 1;
    }

    /**
     * A new revision becomes the active one: from maximum 3 this returns 4 and sets active to 4.
     */
    public int increment() {
        this.maximum = this.maximum + 1;
        this.active = this.maximum;
        return this.maximum;
    }

    public int getMaximum() {
        return this.maximum;
    }

    public void setActive(final int active) {
        this.active = active;
    }

    @Override
    @NotNull
    public HistoryId getActive() {
        // Revision 1 maps to a history id built with no number, and any other keeps its number;
        // for example, 2 gives build(2).
        return this.active == 1 ? HistoryId.build() : HistoryId.build(this.active);
    }
}
