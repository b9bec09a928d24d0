/*
 * Keeps live sessions in a concurrent map keyed by session id and moves ended ones into a
 * synchronized expired list, which processExpiration drains. createSession takes the id from the
 * login options or from the generator, which checks the map for clashes through hasSessionId, and
 * stores the new SessionData through updateCache. Within this class, terminateSession is the only
 * path from the map to the expired list, used both directly and by the expiry sweep. Subclasses
 * must assign sessions, and lock if it is used, in their own constructor and supply the id
 * generator.
 */
package net.mimefen.session.storage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.ReadWriteLock;

import net.mimefen.id.SessionId;
import net.mimefen.result.Result;
import net.mimefen.result.ResultException;
import net.mimefen.session.IntfSessionData;
import net.mimefen.session.SessionData;
import net.mimefen.session.SessionState;
import net.mimefen.session.generator.SessionIdGenerator;
import net.mimefen.session.options.ISessionOptions;
import net.mimefen.session.options.LoginOptions;
import net.mimefen.session.table.SessionTable;
import net.mimefen.system.keystore.KeyStorePassword;
import net.mimefen.ws.rest.token.TokenProvider;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract class of session storage.
 *
 * @param <T_MAP> Type of session storage.
 */
public abstract class AbstractSessionStorage<T_MAP extends ConcurrentMap<SessionId, IntfSessionData>>
        implements SessionStorage {
    /**
     * Logger.
     */
    protected static final Logger LOGGER = LoggerFactory.getLogger(SessionStorage.class);
    /**
     * Sessions.
     */
    protected T_MAP sessions;
    /**
     * Session id generator.
     */
    protected final SessionIdGenerator sessionIdGenerator;
    /**
     * Expired sessions.
     */
    protected final List<IntfSessionData> expiredSessions = Collections.synchronizedList(new ArrayList<>());
    /**
     * Lock.
     */
    protected ReadWriteLock lock;
    /**
     * Flag if lock is used.
     */
    protected boolean useLock = false;

    /**
     * Creates a new instance.
     */
    public AbstractSessionStorage() {
        // The generator is requested before the subclass constructor body has run, so
        // provideIdGeneratorInstance must not rely on subclass fields; sessions is still null at
        // this point.
        sessionIdGenerator = provideIdGeneratorInstance();
    }

    /**
     * Provide instance of current session id generator.
     *
     * @return instance
     */
    protected abstract @NotNull SessionIdGenerator provideIdGeneratorInstance();

    @Override
    public boolean hasSessionId(@NotNull SessionId sessionId) {
        return sessions.containsKey(sessionId);
    }

    @Override
    public @Nullable IntfSessionData fetchSessionData(@NotNull SessionId sessionId) {
        return sessions.get(sessionId);
    }

    /**
     * Checks the validity of the session cache and processes any expired sessions.
     */
    protected void validateSessionExpiration() {
        // Each entry whose session reports isExpired goes to terminateSession, which removes it
        // from the map and queues it, so entries are removed while this loop is still iterating
        // over the map.
        for (Map.Entry<SessionId, IntfSessionData> entry : sessions.entrySet()) {
            if (entry.getValue().isExpired()) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Session '{}' has expired (auto close)", entry.getValue().getSessionId());
                }

                terminateSession(entry.getValue().getSessionId());
            }
        }
    }

    @Override
    public @NotNull List<IntfSessionData> processExpiration() {
        List<IntfSessionData> expiredSessionData = new ArrayList<>();

        validateSessionExpiration();

        // Iterating a synchronized list requires holding its monitor; this also stops
        // terminateSession from adding while entries are moved and removed, so each queued session
        // is returned by only one call.
        synchronized (expiredSessions) {
            for (Iterator<IntfSessionData> iterator = expiredSessions.iterator(); iterator.hasNext(); ) {
                IntfSessionData sessionData = iterator.next();
                expiredSessionData.add(sessionData);
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Session '{}' has expired", sessionData.getSessionId().getId());
                }
                iterator.remove();
            }
        }

        return expiredSessionData;
    }

    @Override
    public @NotNull IntfSessionData createSession(@NotNull TokenProvider tokenProvider,
                                                 @NotNull ISessionOptions sessionOptions,
                                                 @NotNull LoginOptions loginOptions) throws ResultException {
        // A non-empty id in the login options is reused and only an empty one triggers the
        // generator; a reused id already in the map has its entry replaced in updateCache.
        SessionId uniqueSessionId = loginOptions.getSessionId().isEmpty() ? sessionIdGenerator.createId(this) : loginOptions.getSessionId();

        if (uniqueSessionId.isEmpty())
            throw new ResultException(Result.build(net.mimefen.result.Error.WEBSERVICE_SESSION_UNABLE_TO_CREATE));

        // Written back so the caller's login options carry the id actually used for the new
        // session.
        loginOptions.setSessionId(uniqueSessionId);

        return updateCache(new SessionData(tokenProvider, loginOptions, sessionOptions));
    }

    @Override
    public @NotNull SessionTable fillSessionTable() {
        SessionTable sessionTable = new SessionTable();

        sessionTable.setSessionCount(sessions.size());
        // Example: three live sessions, two in state OK and one UNKNOWN, plus one terminated but
        // not yet drained, give count 3, active 2, unstable 1, expired 1 and four list entries.
        sessionTable.setActiveSessions(sessions.values().stream().mapToInt(sessionData -> sessionData.getState().equals(SessionState.OK) ? 1 : 0).sum());
        sessionTable.setExpiredSessions(expiredSessions.size());
        sessionTable.setUnstableSessions(sessions.values().stream().mapToInt(sessionData -> sessionData.getState().equals(SessionState.UNKNOWN) ? 1 : 0).sum());

        sessions.forEach((key, value) -> sessionTable.getSessionList().add(value.buildSessionEntry()));
        expiredSessions.forEach((value) -> sessionTable.getSessionList().add(value.buildSessionEntry()));

        return sessionTable;
    }

    @Override
    public boolean terminateSession(@NotNull SessionId sessionId) {
        // An unknown id returns false and changes nothing, so terminating twice is harmless; a
        // removed session is marked expired and queued for the next processExpiration.
        IntfSessionData removedSessionData = sessions.remove(sessionId);

        if (removedSessionData == null)
            return false;

        removedSessionData.setExpired();
        expiredSessions.add(removedSessionData);
        return true;
    }

    @Override
    public int getNumberOfSessions() {
        // Only map entries count: terminated sessions waiting in the expired list are excluded,
        // while sessions whose time has run out stay counted until the next expiry sweep.
        return sessions.size();
    }

    @Override
    public @NotNull IntfSessionData updateCache(@NotNull IntfSessionData sessionData) {
        sessions.put(sessionData.getSessionId(), sessionData);
        return sessionData;
    }

    @Override
    public @NotNull IntfSessionData updatePassword(@NotNull SessionId sessionId,
                                                   @NotNull String keyStoreName,
                                                   @NotNull KeyStorePassword keyStorePassword) throws ResultException {
        IntfSessionData sessionData = fetchSessionData(sessionId);
        if (sessionData == null)
            throw new ResultException(Result.build(net.mimefen.result.Error.WEBSERVICE_SESSION_ID_NOT_VALID));

        // The session applies the keystore password change itself; an error result aborts before
        // the cache is touched, and on success the same object is put back under its id.
        Result result = sessionData.updatePassword(keyStoreName, keyStorePassword);
        if (result.isError()) {
            throw new ResultException(result);
        }

        return updateCache(sessionData);
    }

}
