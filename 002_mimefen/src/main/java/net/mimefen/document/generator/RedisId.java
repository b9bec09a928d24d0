package net.mimefen.document.generator;

import net.mimefen.id.SessionId;

import org.jetbrains.annotations.NotNull;

/**
 * Redis Id
 */
public interface RedisId {

    /**
     * Generate an id
     *
     * @param sessionId session id
     * @return generated id
     */
    @NotNull
    public String generateId(@NotNull final SessionId sessionId);

    /**
     * Shutdown the id generator
     */
    public void shutdown();

}
