package net.mimefen.session.generator;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import net.mimefen.id.SessionId;
import net.mimefen.result.Result;
import net.mimefen.result.ResultException;
import net.mimefen.session.storage.SessionStorage;

import org.apache.commons.codec.binary.Hex;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Local session id generator.
 */
public class LocalSessionIdGenerator extends AbstractSessionIdGenerator {
    /**
     * Logger.
     */
    protected static final Logger LOGGER = LoggerFactory.getLogger(LocalSessionIdGenerator.class);
    /**
     * Number of maximum loops for session id creation.
     */
    private static final int MAX_LOOPS = 100;

    /**
     * Secure random generator.
     */
    private SecureRandom secureRandom = null;

    /**
     * Create a new session id generator.
     */
    public LocalSessionIdGenerator() {
        try {
            secureRandom = SecureRandom.getInstance("SHA1PRNG");
        } catch (NoSuchAlgorithmException e) {
            LOGGER.error("", e);
        }
    }

    /**
     * Create a new unique session id.
     *
     * @param sessionStorage Session cache.
     * @return a new session id.
     * @throws ResultException in case of error
     */
    @Override
    public @NotNull
    SessionId createId(SessionStorage sessionStorage) throws ResultException {
        SessionId sessionId = SessionId.create();

        // Retries up to MAX_LOOPS times, and each attempt draws a fresh random id. If every
        // candidate already exists in the storage, sessionId stays empty and the exception below
        // is thrown.
        for (int i = 0; i < MAX_LOOPS; i++) {
            // 16 random bytes give 32 uppercase hex characters.
            byte[] randomBytes = new byte[16];
            secureRandom.nextBytes(randomBytes);
            SessionId newSessionId = SessionId.create(Hex.encodeHexString(randomBytes).toUpperCase());

            if (!sessionStorage.hasSessionId(newSessionId)) {
                sessionId = newSessionId;
                break;
            }
        }

        // This is only reached empty when all attempts collided; any successful attempt breaks out
        // with a non-empty id.
        if (sessionId.isEmpty())
            throw new ResultException(Result.build(net.mimefen.result.Error.WEBSERVICE_SESSION_ID_NOT_VALID)
                    .addParameter("A new unique session number cannot be created"));

        return sessionId;
    }

    /**
     * Shutdown generator.
     */
    @Override
    public void shutdown() {
        /*do nothing*/
    }

}
