/*
 * Checks the REDIS providers of both storage factories. validate connects to the server named in
 * the YAML and reports the outcome as a Result. create reads the YAML from the CONFIG directory
 * and fails with the unreachable address in the cause. The document provider also needs a LOCAL
 * file storage, which is shut down whatever the outcome.
 */
package net.mimefen.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;

import net.mimefen.directories.Directories;
import net.mimefen.directories.DirectoryName;
import net.mimefen.document.storage.FileStorage;
import net.mimefen.result.Error;
import net.mimefen.result.Result;
import net.mimefen.system.Constants;
import net.mimefen.system.configuration.Configuration;
import net.mimefen.system.configuration.IConfiguration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The two Redis providers validate a Redisson YAML configuration by reaching its server, and
 * build their storages from the file in the CONFIG directory.
 */
class RedisProviderTest {

    /**
     * The local server started for the tests, on the default Redis port.
     */
    private static final String REACHABLE = "singleServerConfig:\n  address: \"redis://127.0.0.1:6379\"\n";
    /** Nothing listens on port 1; no retries, so the failure comes at once. */
    private static final String UNREACHABLE = "singleServerConfig:\n  address: \"redis://127.0.0.1:1\"\n  retryAttempts: 0\n";

    @TempDir
    File folder;

    @Test
    void validateReachesTheServer() throws Exception {
        // A random namespace keeps runs apart on the shared server.
        IConfiguration configuration = new Configuration(new Directories(folder, folder), "test-" + UUID.randomUUID());
        // Both providers go through the same assertions, and the class name in each message tells
        // which one failed.
        for (StorageProvider provider : List.of(DocumentStorageFactory.getProvider("REDIS"), SessionStorageFactory.getProvider("REDIS"))) {
            assertTrue(provider.validate(REACHABLE).isSuccess(), provider.getClass().getName());
            // YAML that cannot be read is an error, not the default server
            assertTrue(provider.validate("singleServerConfig: [").isError(), provider.getClass().getName());
            // The form that takes a configuration reports a failed connection as
            // ADMIN_CONFIG_VALIDATE_ERROR, with the address in the message.
            Result result = provider.validate(configuration, UNREACHABLE);
            assertTrue(result.isError(), provider.getClass().getName());
            assertEquals(Error.ADMIN_CONFIG_VALIDATE_ERROR.getCode(), result.getCode());
            assertTrue(result.getMessage().contains("127.0.0.1:1"), result.getMessage());
        }
    }

    @Test
    void providersReadTheirFileFromTheConfigDirectory() throws Exception {
        Directories directories = new Directories(folder, folder);
        File config = directories.getDirectoryFile(DirectoryName.CONFIG);
        Files.createDirectories(config.toPath());
        Files.writeString(new File(config, Constants.FILE_NAME_DOCUMENT_REDIS_CONFIG).toPath(), UNREACHABLE);
        Files.writeString(new File(config, Constants.FILE_NAME_SESSION_REDIS_CONFIG).toPath(), UNREACHABLE);
        // Both files are in place before the configuration is built, so each provider finds its
        // own file.
        IConfiguration configuration = new Configuration(directories, "test-" + UUID.randomUUID());

        // The files point at a port where nothing listens, so creating the storages fails there.
        RuntimeException session = assertThrows(RuntimeException.class, () -> SessionStorageFactory.getProvider("REDIS").create(configuration));
        // The failure comes as an unchecked exception whose cause carries the connection error
        // with the address.
        assertTrue(session.getCause().getMessage().contains("127.0.0.1:1"), session.getCause().getMessage());
        // The document provider needs a file storage, so one is created here and released in
        // finally.
        FileStorage fileStorage = FileStorageFactory.getProvider("LOCAL").create(configuration);
        try {
            RuntimeException document = assertThrows(RuntimeException.class, () -> DocumentStorageFactory.getProvider("REDIS").create(configuration, fileStorage));
            assertTrue(document.getCause().getMessage().contains("127.0.0.1:1"), document.getCause().getMessage());
        } finally {
            // Runs even when the assertion fails, so the file storage is always shut down.
            fileStorage.shutdown(false);
        }
    }
}
