package net.mimefen.document.generator;

import net.mimefen.id.SessionId;

import org.jetbrains.annotations.NotNull;

/**
 * Base for generators that derive a new document identifier for a session. Subclasses decide the
 * format.
 */
public abstract class AbstractIdGenerator implements IdGenerator {
    /**
     * Generates the next document identifier.
     *
     * @param sessionId in the identifier
     * @return identifier
     */
    @NotNull
    public  abstract String generateId(@NotNull final SessionId sessionId);
}
