/*
 * Runs RedisSessionStorage, obtained through the session storage factory, against a local Redis
 * server, using a token provider and session options built in the test. Each test gets a fresh
 * namespace. A second Configuration on the same namespace but in another folder acts as a second
 * node that shares the sessions. create records every storage so that tearDown can shut them down
 * in order. The tests cover creating, fetching, listing and terminating sessions across nodes, and
 * ending only expired sessions through processExpiration.
 */
package net.mimefen.session.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.mimefen.directories.Directories;
import net.mimefen.directories.DirectoryName;
import net.mimefen.id.SessionId;
import net.mimefen.provider.SessionStorageFactory;
import net.mimefen.session.IntfSessionData;
import net.mimefen.session.SessionState;
import net.mimefen.session.credentials.IUserCredentials;
import net.mimefen.session.options.ISessionOptions;
import net.mimefen.session.options.LoginOptions;
import net.mimefen.session.table.SessionTable;
import net.mimefen.session.token.TokenType;
import net.mimefen.system.Constants;
import net.mimefen.system.configuration.Configuration;
import net.mimefen.system.configuration.IConfiguration;
import net.mimefen.system.configuration.IGlobalKeyStore;
import net.mimefen.ws.rest.provider.IAuthProvider;
import net.mimefen.ws.rest.token.TokenProvider;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Sessions kept in Redis (provider "REDIS") against the Redis server started by test.sh, created
 * with a token provider and session options as the web service hands them in.
 */
class RedisSessionStorageTest {

    @TempDir
    File folder;

    /**
     * Fresh for each test and reused by the second node, so both nodes see the same sessions and
     * no other run's.
     */
    private String namespace;
    private IConfiguration configuration;
    /**
     * Every storage created in a test, in creation order; tearDown treats the last entry
     * differently.
     */
    private final List<SessionStorage> storages = new ArrayList<>();

    /** Tokens name the session they were issued for. */
    private static final TokenProvider TOKENS = new TokenProvider() {
        @Override
        public @NotNull String provideAccessToken(@NotNull SessionId sessionId, @NotNull Instant issuedAt,
                                                  @NotNull Instant expiresAt, @NotNull IUserCredentials userCredentials) {
            // The token text is derived from the session id, so a fetched session can be matched
            // to its tokens.
            return "access-" + sessionId.getId();
        }

        @Override
        public @NotNull String provideRefreshToken(@NotNull SessionId sessionId, @NotNull Instant issuedAt, @NotNull Instant expiresAt) {
            // Same scheme for refresh tokens, checked after the fetch below.
            return "refresh-" + sessionId.getId();
        }
    };

    /** Session options whose tokens expire the given number of seconds from now. */
    private static ISessionOptions expiringIn(long seconds) {
        return new ISessionOptions() {
            @Override
            public @NotNull Instant calcExpiration(@NotNull TokenType tokenType) {
                // Each call uses the current time, so a negative count gives a session that is
                // already expired when created.
                return Instant.now().plusSeconds(seconds);
            }

            @Override
            public @Nullable File getKeyStoreFolder() {
                // No key store folder, an empty global key store and no local provider; these
                // tests only need the expiration.
                return null;
            }

            @Override
            public @NotNull IGlobalKeyStore getGlobalKeyStore() {
                return new IGlobalKeyStore() {
                };
            }

            @Override
            public @Nullable IAuthProvider getLocalProvider() {
                return null;
            }
        };
    }

    @BeforeEach
    void setUp() throws Exception {
        namespace = "test-" + UUID.randomUUID();
        // node1 holds the provider file; node2 in the first test gets none.
        Directories directories = new Directories(new File(folder, "node1"), new File(folder, "node1"));
        File config = directories.getDirectoryFile(DirectoryName.CONFIG);
        Files.createDirectories(config.toPath());
        // The provider reads this file from CONFIG, so it is written before any storage is
        // created.
        Files.writeString(new File(config, Constants.FILE_NAME_SESSION_REDIS_CONFIG).toPath(),
                "singleServerConfig:\n  address: \"redis://127.0.0.1:6379\"\n");
        configuration = new Configuration(directories, namespace);
    }

    @AfterEach
    void tearDown() {
        // Only the last storage drops the shared session map; the others just close their client.
        for (int i = 0; i < storages.size(); i++) {
            // The flag is true for every storage except the last.
            storages.get(i).shutdown(i < storages.size() - 1);
        }
    }

    private SessionStorage create(IConfiguration configuration) {
        SessionStorage storage = SessionStorageFactory.getProvider("REDIS").create(configuration);
        // Fails the test if the REDIS provider returned some other SessionStorage type.
        assertInstanceOf(RedisSessionStorage.class, storage);
        storages.add(storage);
        return storage;
    }

    @Test
    void createFetchShareListAndTerminate() throws Exception {
        SessionStorage storage = create(configuration);
        // Asking for a refresh token makes the provider issue one, so both token types can be
        // checked after the fetch.
        IntfSessionData created = storage.createSession(TOKENS, expiringIn(600),
                LoginOptions.instance().setCreateRefreshToken(true).setProviderId("test"));
        SessionId id = created.getSessionId();
        assertFalse(id.isEmpty());

        IntfSessionData fetched = storage.fetchSessionData(id);
        assertNotNull(fetched);
        assertEquals(SessionState.OK, fetched.getState());
        assertEquals("access-" + id.getId(), fetched.getToken(TokenType.ACCESS));
        assertEquals("refresh-" + id.getId(), fetched.getToken(TokenType.REFRESH));
        assertEquals("test", fetched.getProviderId());
        // Created with 600 seconds; the check against 500 leaves room for the time the test takes.
        assertTrue(fetched.getSessionExpiration() > 500);

        // A second node of the namespace without a provider file uses the default local address
        // and sees the same sessions.
        Directories other = new Directories(new File(folder, "node2"), new File(folder, "node2"));
        // Same namespace, different folder: a separate client that must see sessions created by
        // the first node.
        SessionStorage node2 = create(new Configuration(other, namespace));
        assertTrue(node2.hasSessionId(id));
        // The table reflects the shared map, so the one session created on node1 appears here.
        SessionTable table = node2.fillSessionTable();
        assertEquals(1, table.getSessionCount());
        assertEquals(1, table.getActiveSessions());
        assertEquals(id.getId(), table.getSessionList().get(0).getSessionId());

        // The first termination removes the session; the second finds nothing and returns false.
        assertTrue(node2.terminateSession(id));
        assertFalse(node2.terminateSession(id));
        // The first node sees the termination too.
        assertNull(storage.fetchSessionData(id));
        assertEquals(0, storage.getNumberOfSessions());
        // The terminated session is still reported once, marked EXPIRED, by the next expiration
        // run.
        List<IntfSessionData> ended = node2.processExpiration();
        assertEquals(List.of(id), ended.stream().map(IntfSessionData::getSessionId).toList());
        assertEquals(SessionState.EXPIRED, ended.get(0).getState());
    }

    @Test
    void processExpirationEndsOnlyExpiredSessions() throws Exception {
        SessionStorage storage = create(configuration);
        // An expiration of minus one second makes this session expired from the start.
        SessionId expired = storage.createSession(TOKENS, expiringIn(-1), LoginOptions.instance()).getSessionId();
        SessionId live = storage.createSession(TOKENS, expiringIn(600), LoginOptions.instance()).getSessionId();
        assertEquals(2, storage.getNumberOfSessions());

        // Only the expired session is ended; the live one stays.
        List<IntfSessionData> ended = storage.processExpiration();
        assertEquals(List.of(expired), ended.stream().map(IntfSessionData::getSessionId).toList());
        assertEquals(SessionState.EXPIRED, ended.get(0).getState());
        assertFalse(storage.hasSessionId(expired));
        assertTrue(storage.hasSessionId(live));
        // A second run finds nothing left to end.
        assertTrue(storage.processExpiration().isEmpty());
    }
}
