package net.mimefen.session.generator;

import net.mimefen.id.SessionId;
import net.mimefen.result.ResultException;
import net.mimefen.session.storage.SessionStorage;

import org.jetbrains.annotations.NotNull;

/**
 * General interface of session id generators.
 */
public interface SessionIdGenerator {

    /**
     * Create a new unique session id.
     *
     * @param sessionStorage Session cache.
     * @return a new session id.
     * @throws ResultException in case of error
     */
    @NotNull SessionId createId(SessionStorage sessionStorage) throws ResultException;

    /**
     * Shutdown generator.
     */
    void shutdown();

}
