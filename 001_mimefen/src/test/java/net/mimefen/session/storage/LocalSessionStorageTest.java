/*
 * Runs the LOCAL session storage through a whole session life: creation with tokens, lookup, the
 * session table, key store passwords, expiration and termination. A second test checks the format
 * and uniqueness of ids from both id generators.
 */
package net.mimefen.session.storage;

import static org.junit.jupiter.api.Assertions.*;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.mimefen.TestKeys;
import net.mimefen.directories.Directories;
import net.mimefen.directories.DirectoryName;
import net.mimefen.id.SessionId;
import net.mimefen.provider.SessionStorageFactory;
import net.mimefen.result.Error;
import net.mimefen.result.ResultException;
import net.mimefen.session.IntfSessionData;
import net.mimefen.session.SessionState;
import net.mimefen.session.credentials.IUserCredentials;
import net.mimefen.session.generator.LocalSessionIdGenerator;
import net.mimefen.session.generator.SnowFlakeSessionIdGenerator;
import net.mimefen.session.options.ISessionOptions;
import net.mimefen.session.options.LoginOptions;
import net.mimefen.session.table.SessionTable;
import net.mimefen.session.token.TokenType;
import net.mimefen.system.configuration.Configuration;
import net.mimefen.system.configuration.IGlobalKeyStore;
import net.mimefen.system.keystore.KeyStorePassword;
import net.mimefen.ws.rest.auth.UserCredentials;
import net.mimefen.ws.rest.beans.limits.UserLimits;
import net.mimefen.ws.rest.provider.IAuthProvider;
import net.mimefen.ws.rest.token.TokenProvider;

import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LocalSessionStorageTest {

    @TempDir
    Path tempDir;

    /**
     * Issues "access-<id>" and "refresh-<id>", as the web service's token provider would.
     */
    private static final TokenProvider TOKENS = new TokenProvider() {
        @Override
        public @NotNull String provideAccessToken(@NotNull SessionId sessionId, @NotNull Instant issuedAt,
                                                  @NotNull Instant expiresAt, @NotNull IUserCredentials userCredentials) {
            return "access-" + sessionId.getId();
        }

        @Override
        public @NotNull String provideRefreshToken(@NotNull SessionId sessionId, @NotNull Instant issuedAt,
                                                   @NotNull Instant expiresAt) {
            return "refresh-" + sessionId.getId();
        }
    };

    /**
     * Options shared by every session in the test: tokens expire 600 seconds after the call, key
     * stores come from the given folder, the global key store has only its interface defaults, and
     * there is no local auth provider.
     */
    private static ISessionOptions sessionOptions(File keyStoreFolder) {
        return new ISessionOptions() {
            @Override
            public @NotNull Instant calcExpiration(@NotNull TokenType tokenType) {
                return Instant.now().plusSeconds(600);
            }

            @Override
            public File getKeyStoreFolder() {
                return keyStoreFolder;
            }

            @Override
            public @NotNull IGlobalKeyStore getGlobalKeyStore() {
                return new IGlobalKeyStore() {
                };
            }

            @Override
            public IAuthProvider getLocalProvider() {
                return null;
            }
        };
    }

    /**
     * Built through Jackson from JSON that holds only "keyStorePassword", so the alias map stays
     * empty.
     */
    private static KeyStorePassword keyStorePassword(String password) throws Exception {
        return new ObjectMapper().readValue("{\"keyStorePassword\":\"" + password + "\"}", KeyStorePassword.class);
    }

    @Test
    void sessionLifecycle() throws Exception {
        Directories directories = Directories.defaultInstance(tempDir.toFile());
        SessionStorage storage = SessionStorageFactory.getProvider("LOCAL").create(new Configuration(directories, "test"));

        // A named user with a local key store in the KEYSTORE folder
        File keyStoreFolder = directories.getDirectoryFile(DirectoryName.KEYSTORE);
        Files.createDirectories(keyStoreFolder.toPath());
        // The file name joins "user-" with the unique id set below; the session's credentials
        // later list this store under the name "LOCAL".
        Files.write(keyStoreFolder.toPath().resolve("user-abc"), TestKeys.keyStore());
        UserCredentials user = UserCredentials.createNamedUser(new UserLimits());
        user.setUserName("alice");
        user.setUniqueId("abc");

        // Only the first session has a named user, a refresh token and a provider id; the second
        // uses bare login options.
        IntfSessionData first = storage.createSession(TOKENS, sessionOptions(keyStoreFolder),
                LoginOptions.instance().setCreateRefreshToken(true).setUserCredentials(user).setProviderId("realm"));
        IntfSessionData second = storage.createSession(TOKENS, sessionOptions(keyStoreFolder), LoginOptions.instance());
        String id = first.getSessionId().getId();
        // Session ids are 32 upper-case hex digits.
        assertTrue(id.matches("[0-9A-F]{32}"), id);
        assertNotEquals(first.getSessionId(), second.getSessionId());
        assertTrue(first.getResult().isSuccess());
        assertEquals("access-" + id, first.getToken(TokenType.ACCESS));
        assertEquals("refresh-" + id, first.getToken(TokenType.REFRESH));
        // The second session never asked for a refresh token.
        assertEquals("", second.getToken(TokenType.REFRESH));
        assertTrue(first.getSessionExpiration() > 500);
        // The storage hands back the same object it created, not a copy.
        assertSame(first, storage.fetchSessionData(first.getSessionId()));
        assertEquals("LOCAL", first.getUserCredentials().readUserKeyStores().get(0).getKeyStoreName());

        SessionTable table = storage.fillSessionTable();
        // Both sessions count as active, and the first one is found in the table with its user
        // name and provider id.
        assertEquals(2, table.getSessionCount());
        assertEquals(2, table.getActiveSessions());
        assertTrue(table.getSessionList().stream().anyMatch(entry -> entry.getSessionId().equals(id)
                && entry.getUserName().equals("alice") && entry.getProviderId().equals("realm")));

        // Key store passwords: a wrong one is refused, the right one opens the local key store
        ResultException wrong = assertThrows(ResultException.class,
                () -> storage.updatePassword(first.getSessionId(), "LOCAL", keyStorePassword("wrong")));
        assertEquals(Error.PDF_CERTIFICATE_KEYSTORE_DECODE_ERROR.getCode(), wrong.getResult().getCode());
        // The update returns the session data, whose local key store is now accessible and gives
        // the private key.
        IntfSessionData updated = storage.updatePassword(first.getSessionId(), "LOCAL", keyStorePassword(TestKeys.PASSWORD));
        assertTrue(updated.getUserCredentials().readUserKeyStores().get(0).isKeyStoreAccessible());
        assertNotNull(updated.getUserCredentials().getCertificateReader().getCertificate(0).getPrivateKey());

        ResultException unknown = assertThrows(ResultException.class,
                () -> storage.updatePassword(SessionId.create("unknown"), "LOCAL", keyStorePassword(TestKeys.PASSWORD)));
        assertEquals(Error.WEBSERVICE_SESSION_ID_NOT_VALID.getCode(), unknown.getResult().getCode());

        // Expiration moves the expired session out of the storage, once
        second.setSessionExpiration(Instant.now().minusSeconds(1));
        // processExpiration returns the sessions it removes and marks them EXPIRED, after which
        // verifyState throws with WEBSERVICE_SESSION_EXPIRED.
        assertEquals(List.of(second), storage.processExpiration());
        assertEquals(SessionState.EXPIRED, second.getState());
        ResultException expired = assertThrows(ResultException.class, second::verifyState);
        assertEquals(Error.WEBSERVICE_SESSION_EXPIRED.getCode(), expired.getResult().getCode());
        assertFalse(storage.hasSessionId(second.getSessionId()));
        assertTrue(storage.processExpiration().isEmpty());

        // terminateSession returns true only for a session still held; a second call returns
        // false, and the data can no longer be fetched.
        assertTrue(storage.terminateSession(first.getSessionId()));
        assertFalse(storage.terminateSession(first.getSessionId()));
        assertNull(storage.fetchSessionData(first.getSessionId()));
        // A terminated session counts as expired until processExpiration returns it; after that
        // the storage holds no session.
        assertEquals(1, storage.fillSessionTable().getExpiredSessions());
        assertEquals(List.of(first), storage.processExpiration());
        assertEquals(0, storage.getNumberOfSessions());
    }

    @Test
    void sessionIdGenerators() throws Exception {
        // The generators are handed a storage, and a fresh empty one is enough here.
        SessionStorage storage = new LocalSessionStorage();
        LocalSessionIdGenerator local = new LocalSessionIdGenerator();
        SnowFlakeSessionIdGenerator snowFlake1 = new SnowFlakeSessionIdGenerator();
        SnowFlakeSessionIdGenerator snowFlake2 = new SnowFlakeSessionIdGenerator();
        Set<String> ids = new HashSet<>();
        // 2000 rounds give 2000 local ids and 2000 snowflake ids, half from each snowflake
        // generator, and all 4000 ids must be distinct across both kinds.
        for (int i = 0; i < 2000; i++) {
            String localId = local.createId(storage).getId();
            // Local ids have the 32 upper-case hex digits of session ids; snowflake ids are 16
            // lower-case hex digits.
            assertTrue(localId.matches("[0-9A-F]{32}"), localId);
            String snowFlakeId = (i % 2 == 0 ? snowFlake1 : snowFlake2).createId(storage).getId();
            assertTrue(snowFlakeId.matches("[0-9a-f]{16}"), snowFlakeId);
            assertTrue(ids.add(localId) && ids.add(snowFlakeId));
        }
    }
}
