package net.mimefen.session.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
import net.mimefen.result.Result;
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
     * Issues "access-<id>" and "refresh-<id>", or fails with the given result.
     */
    private static TokenProvider tokenProvider(Result failure) {
        return new TokenProvider() {
            @Override
            public @NotNull String provideAccessToken(@NotNull SessionId sessionId, @NotNull Instant issuedAt,
                                                      @NotNull Instant expiresAt, @NotNull IUserCredentials userCredentials)
                    throws ResultException {
                if (failure != null) {
                    throw new ResultException(failure);
                }
                return "access-" + sessionId.getId();
            }

            @Override
            public @NotNull String provideRefreshToken(@NotNull SessionId sessionId, @NotNull Instant issuedAt,
                                                       @NotNull Instant expiresAt) {
                return "refresh-" + sessionId.getId();
            }
        };
    }

    private static ISessionOptions sessionOptions(File keyStoreFolder) {
        return new ISessionOptions() {
            @Override
            public @NotNull Instant calcExpiration(@NotNull TokenType tokenType) {
                return Instant.now().plusSeconds(tokenType == TokenType.ACCESS ? 600 : 1200);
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
        Files.write(keyStoreFolder.toPath().resolve("user-abc"), TestKeys.keyStore());
        UserCredentials user = UserCredentials.createNamedUser(new UserLimits());
        user.setUserName("alice");
        user.setUniqueId("abc");

        IntfSessionData first = storage.createSession(tokenProvider(null), sessionOptions(keyStoreFolder),
                LoginOptions.instance().setCreateRefreshToken(true).setUserCredentials(user).setProviderId("realm"));
        IntfSessionData second = storage.createSession(tokenProvider(null), sessionOptions(keyStoreFolder),
                LoginOptions.instance());
        String id = first.getSessionId().getId();
        assertTrue(id.matches("[0-9A-F]{32}"), id);
        assertFalse(first.getSessionId().equals(second.getSessionId()));
        assertTrue(first.getResult().isSuccess());
        assertEquals("access-" + id, first.getToken(TokenType.ACCESS));
        assertEquals("refresh-" + id, first.getToken(TokenType.REFRESH));
        assertEquals("", second.getToken(TokenType.REFRESH));
        assertTrue(first.getSessionExpiration() > 500);
        assertSame(first, storage.fetchSessionData(first.getSessionId()));
        assertEquals(List.of("LOCAL"), first.getUserCredentials().readUserKeyStores().stream()
                .map(keyStore -> keyStore.getKeyStoreName()).toList());

        // A token provider failure aborts the session with its result
        ResultException tokenFailure = assertThrows(ResultException.class, () -> storage.createSession(
                tokenProvider(Result.build(Error.INTERNAL_ERROR)), sessionOptions(null), LoginOptions.instance()));
        assertEquals(Error.INTERNAL_ERROR.getCode(), tokenFailure.getResult().getCode());
        assertEquals(2, storage.getNumberOfSessions());

        SessionTable table = storage.fillSessionTable();
        assertEquals(2, table.getSessionCount());
        assertEquals(2, table.getActiveSessions());
        assertTrue(table.getSessionList().stream().anyMatch(entry -> entry.getSessionId().equals(id)
                && entry.getUserName().equals("alice") && entry.getProviderId().equals("realm")));

        // Key store passwords: a wrong one is refused, the right one opens the local key store
        ResultException wrong = assertThrows(ResultException.class,
                () -> storage.updatePassword(first.getSessionId(), "LOCAL", keyStorePassword("wrong")));
        assertEquals(Error.PDF_CERTIFICATE_KEYSTORE_DECODE_ERROR.getCode(), wrong.getResult().getCode());
        ResultException unknownStore = assertThrows(ResultException.class,
                () -> storage.updatePassword(first.getSessionId(), "PRINCIPAL0", keyStorePassword(TestKeys.PASSWORD)));
        assertEquals(Error.ADMIN_INVALID_KEYSTORE_DATA.getCode(), unknownStore.getResult().getCode());
        IntfSessionData updated = storage.updatePassword(first.getSessionId(), "LOCAL", keyStorePassword(TestKeys.PASSWORD));
        assertTrue(updated.getUserCredentials().readUserKeyStores().get(0).isKeyStoreAccessible());
        assertEquals(TestKeys.ALIAS, updated.getUserCredentials().getCertificateReader().getCertificate(0).getAliasName());

        // An unknown session id
        ResultException unknown = assertThrows(ResultException.class,
                () -> storage.updatePassword(SessionId.create("unknown"), "LOCAL", keyStorePassword(TestKeys.PASSWORD)));
        assertEquals(Error.WEBSERVICE_SESSION_ID_NOT_VALID.getCode(), unknown.getResult().getCode());

        // Expiration moves the expired session out of the storage, once
        second.setSessionExpiration(Instant.now().minusSeconds(1));
        List<IntfSessionData> expired = storage.processExpiration();
        assertEquals(List.of(second), expired);
        assertEquals(SessionState.EXPIRED, second.getState());
        ResultException expiredState = assertThrows(ResultException.class, second::verifyState);
        assertEquals(Error.WEBSERVICE_SESSION_EXPIRED.getCode(), expiredState.getResult().getCode());
        assertFalse(storage.hasSessionId(second.getSessionId()));
        assertTrue(storage.processExpiration().isEmpty());

        // Termination
        assertTrue(storage.terminateSession(first.getSessionId()));
        assertFalse(storage.terminateSession(first.getSessionId()));
        assertNull(storage.fetchSessionData(first.getSessionId()));
        assertEquals(1, storage.fillSessionTable().getExpiredSessions());
        assertEquals(List.of(first), storage.processExpiration());
        assertEquals(0, storage.getNumberOfSessions());
    }

    @Test
    void sessionIdGenerators() throws Exception {
        SessionStorage storage = new LocalSessionStorageProvider().create(
                new Configuration(Directories.defaultInstance(tempDir.toFile()), "test"));
        LocalSessionIdGenerator local = new LocalSessionIdGenerator();
        SnowFlakeSessionIdGenerator snowFlake1 = new SnowFlakeSessionIdGenerator();
        SnowFlakeSessionIdGenerator snowFlake2 = new SnowFlakeSessionIdGenerator();
        Set<String> ids = new HashSet<>();
        for (int i = 0; i < 2000; i++) {
            String localId = local.createId(storage).getId();
            assertTrue(localId.matches("[0-9A-F]{32}"), localId);
            String snowFlakeId = (i % 2 == 0 ? snowFlake1 : snowFlake2).createId(storage).getId();
            assertTrue(snowFlakeId.matches("[0-9a-f]{16}"), snowFlakeId);
            assertTrue(ids.add(localId));
            assertTrue(ids.add(snowFlakeId));
        }
    }
}
