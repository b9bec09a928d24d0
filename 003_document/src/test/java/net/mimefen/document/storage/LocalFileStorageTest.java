/*
 * Runs the LOCAL file storage only as its provider builds it from the configuration: with no
 * provider file, with one naming an existing shared folder, and with one naming a missing folder.
 * The tests follow where files are written, what shutdown deletes or keeps, how the health probe
 * changes, and which errors unknown storage ids raise. Provider files come from
 * TestConfigurations, and localConfig always marks the folder as shared, so only the case without
 * a file gets a folder of its own under TEMP.
 */
package net.mimefen.document.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.mimefen.directories.DirectoryEntry;
import net.mimefen.directories.DirectoryName;
import net.mimefen.document.DocumentInfo;
import net.mimefen.document.TestConfigurations;
import net.mimefen.health.HealthState;
import net.mimefen.id.SessionId;
import net.mimefen.provider.FileStorageFactory;
import net.mimefen.provider.FileStorageProvider;
import net.mimefen.provider.FormatStorageProvider;
import net.mimefen.provider.StorageProviderCheck;
import net.mimefen.result.Error;
import net.mimefen.result.ResultException;
import net.mimefen.starter.config.ConfigFile;
import net.mimefen.system.configuration.Configuration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The LOCAL file storage as its provider creates it from provider-file-local.json.
 */
class LocalFileStorageTest {

    @TempDir
    Path folder;

    private final FileStorageProvider provider = FileStorageFactory.getProvider("LOCAL");
    private final SessionId session = SessionId.create("session1");

    /**
     * Create fills in the storage id that callers of this helper read back from the returned info.
     */
    private DocumentInfo store(LocalFileStorage storage) throws ResultException {
        DocumentInfo info = new DocumentInfo();
        info.setFullQualifiedId("0123456789abcdef");
        storage.create(session, info, new ByteArrayInputStream("data".getBytes(StandardCharsets.UTF_8)), "a.txt");
        return info;
    }

    private static String localConfig(Path url) {
        // Backslashes are doubled so a Windows path stays a valid JSON string; sharedUsage is
        // always set.
        return "{\"url\": \"" + url.toString().replace("\\", "\\\\") + "\", \"sharedUsage\": true}";
    }

    @Test
    void providerFileIsWrittenReadAndValidated() throws Exception {
        DirectoryEntry config = TestConfigurations.create(folder).getDirectories().getDirectory(DirectoryName.CONFIG);
        // Before anything is written, reading the provider file gives empty content instead of an
        // error.
        assertEquals("", provider.readFileContent(config));
        String content = localConfig(folder);
        provider.writeFileContent(config, content);
        assertEquals(content, provider.readFileContent(config));
        assertEquals(FormatStorageProvider.JSON, provider.getFormat());
        assertTrue(provider.validate(content).isSuccess());
        // Truncated JSON fails validation with the parameter value error code.
        assertEquals(Error.PARAMETER_VALUE_ERROR.getCode(), provider.validate("{\"url\":").getCode());
    }

    @Test
    void withoutProviderFileOwnFolderUnderTempIsDeletedAtShutdown() throws Exception {
        Configuration configuration = TestConfigurations.create(folder);
        LocalFileStorage storage = (LocalFileStorage) provider.create(configuration);
        File temp = configuration.getDirectories().getDirectoryFile(DirectoryName.TEMP);
        // The own folder is found by its name prefix under TEMP; exactly one exists after create.
        File[] own = temp.listFiles((dir, name) -> name.startsWith("storage-local-"));
        assertEquals(1, own.length);
        // The probe reports UP while the storage runs and DOWN once shutdown has removed its
        // folder.
        assertEquals(HealthState.UP, storage.probe(new StorageProviderCheck()).getState());
        store(storage);
        assertEquals(1, storage.getFileCount(session));

        storage.shutdown(false);
        assertFalse(own[0].exists());
        assertEquals(HealthState.DOWN, storage.probe(new StorageProviderCheck()).getState());
    }

    @Test
    void sharedFolderFromProviderFileIsKeptAtShutdown() throws Exception {
        Path shared = Files.createDirectory(folder.resolve("shared"));
        Configuration configuration = TestConfigurations.withProviderFile(TestConfigurations.create(folder),
                ConfigFile.PROVIDER_FILE_LOCAL, localConfig(shared));
        LocalFileStorage storage = (LocalFileStorage) provider.create(configuration);
        DocumentInfo info = store(storage);
        // The storage id resolves against the shared folder to the stored file, so it works as a
        // relative path.
        assertTrue(Files.isRegularFile(shared.resolve(info.getStorageId().getId())));

        storage.shutdown(false);
        assertTrue(Files.isRegularFile(shared.resolve(info.getStorageId().getId())));

        // A shared folder is never created: a missing one fails the provider.
        TestConfigurations.withProviderFile(configuration, ConfigFile.PROVIDER_FILE_LOCAL, localConfig(folder.resolve("missing")));
        // The provider wraps the ResultException in a RuntimeException, so the path access error
        // is read from the cause.
        RuntimeException ex = assertThrows(RuntimeException.class, () -> provider.create(configuration));
        ResultException cause = assertInstanceOf(ResultException.class, ex.getCause());
        assertEquals(Error.FILE_STORAGE_PATH_ACCESS_ERROR.getCode(), cause.getResult().getCode());
    }

    @Test
    void retrieveAndRemove() throws Exception {
        LocalFileStorage storage = (LocalFileStorage) provider.create(TestConfigurations.create(folder));
        DocumentInfo info = store(storage);
        File copy = folder.resolve("copy.txt").toFile();
        // Retrieve copies the stored content into the given target file.
        storage.retrieve(info.getStorageId(), copy);
        assertEquals("data", Files.readString(copy.toPath()));

        // Null means nothing to remove; removing the last file also removes its session folder.
        storage.remove(null);
        storage.remove(info.getStorageId());
        // Reading baseDirectory directly relies on this test sharing the storage's package.
        assertFalse(new File(storage.baseDirectory.getFile(), session.getId()).exists());

        // Once removed, both retrieving and removing the id fail with the file name error.
        ResultException ex = assertThrows(ResultException.class, () -> storage.retrieveFile(info.getStorageId()));
        assertEquals(Error.FILE_STORAGE_FILE_NAME.getCode(), ex.getResult().getCode());
        ex = assertThrows(ResultException.class, () -> storage.remove(info.getStorageId()));
        assertEquals(Error.FILE_STORAGE_FILE_NAME.getCode(), ex.getResult().getCode());
        // This storage owns its folder, so shutdown removes what is left.
        storage.shutdown(false);
    }
}
