/*
 * Runs the AZURE_BLOB file storage end to end against a local blob emulator. Each test writes a
 * provider file into a temporary config folder and builds a Configuration. It then creates the
 * file storage and a LOCAL document storage through their named providers and drives them via
 * DefaultDocumentManager. tearDown shuts the manager down, which deletes the container, so each
 * test leaves nothing behind.
 */
package net.mimefen.document.storage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.mimefen.directories.Directories;
import net.mimefen.directories.DirectoryName;
import net.mimefen.document.DocumentInfo;
import net.mimefen.document.DocumentKey;
import net.mimefen.document.data.InputStreamDocumentData;
import net.mimefen.document.manager.DefaultDocumentManager;
import net.mimefen.id.SessionId;
import net.mimefen.provider.DocumentStorageFactory;
import net.mimefen.provider.FileStorageFactory;
import net.mimefen.provider.FileStorageProvider;
import net.mimefen.result.Error;
import net.mimefen.result.Result;
import net.mimefen.result.ResultException;
import net.mimefen.starter.config.ConfigFile;
import net.mimefen.system.configuration.Configuration;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The AZURE_BLOB file storage with the LOCAL document storage, through the document manager,
 * against the Azurite emulator that test.sh starts (blob endpoint 127.0.0.1:10000, development
 * account devstoreaccount1).
 */
class AzureBlobFileStorageTest {

    private static final String URL = "http://127.0.0.1:10000/devstoreaccount1";
    /**
     * Account key the emulator accepts. WRONG_KEY is a different well-formed key the service is
     * expected to reject, which the create and validate tests rely on.
     */
    private static final String KEY = "Eby8vdM02xNOcqFlqUwJPLlmEtlCDXJ1OUzFT50uSRZ6IFsuFq2UVErCz4I6tq/K1SZFPTOtr/KBHBeksoGMGw==";
    private static final String WRONG_KEY = "d3Jvbmcta2V5LWZvci10aGUtZGV2ZWxvcG1lbnQtYWNjb3VudA==";
    /**
     * Carries endpoint, account and key in one string, so the CONNECTION_STRING test needs no url
     * entry in the provider file.
     */
    private static final String CONNECTION_STRING = "DefaultEndpointsProtocol=http;AccountName=devstoreaccount1;"
            + "AccountKey=" + KEY + ";BlobEndpoint=" + URL + ";";
    /** Unique per run and per test, so runs and tests never share a container. */
    private final String run = "test-" + UUID.randomUUID().toString().substring(0, 8);

    /**
     * JUnit gives every test a fresh folder, used as both directory roots, so the config and cache
     * files of different tests never mix.
     */
    @TempDir
    Path tmp;

    private final FileStorageProvider provider = FileStorageFactory.getProvider("AZURE_BLOB");
    private Configuration configuration;
    private AzureBlobFileStorage fileStorage;
    private DefaultDocumentManager manager;

    /**
     * Produces the provider file text. With a null container the containerName line is left out,
     * which the validate test uses for a file that names no container. For example, sharedKey("x",
     * KEY) yields url, password, containerName "x" and authenticationType SHARED_KEY, one per
     * line.
     */
    private static String sharedKey(String container, String key) {
        return "url: \"" + URL + "\"\npassword: \"" + key + "\"\n"
                + (container == null ? "" : "containerName: \"" + container + "\"\n")
                + "authenticationType: SHARED_KEY\n";
    }

    /** Writes the provider file and creates both storages through their providers, found by name. */
    private void start(String providerFile) throws Exception {
        Directories directories = new Directories(tmp.toFile(), tmp.toFile());
        File configFolder = directories.getDirectoryFile(DirectoryName.CONFIG);
        Files.createDirectories(configFolder.toPath());
        // Written before the Configuration is built and create runs, so the storage is created
        // from this file.
        Files.writeString(new File(configFolder, ConfigFile.PROVIDER_FILE_AZURE_BLOB.getFileName()).toPath(), providerFile);
        // run serves as the namespace, from which the connection-string test expects the default
        // container name.
        configuration = new Configuration(directories, run);
        // The cast gives the tests access to AzureBlobFileStorage members such as count,
        // clearCache and getContainerName.
        fileStorage = (AzureBlobFileStorage) provider.create(configuration);
        manager = new DefaultDocumentManager(fileStorage, DocumentStorageFactory.getProvider("LOCAL").create(configuration, fileStorage));
    }

    @AfterEach
    void tearDown() {
        // manager stays null when start failed, and a test that already shut down sets it to null,
        // so shutdown runs at most once.
        if (manager != null) {
            // removes the container with all blobs
            manager.shutdown(false);
        }
    }

    private static InputStream content(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    /** Reads the content in all three ways the manager offers and checks that they agree. */
    private String fetchAllWays(DocumentKey key) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        manager.fetchDocument(key, out);
        ByteArrayOutputStream streamed = new ByteArrayOutputStream();
        manager.retrieveStreamingOutput(key).getData().write(streamed);
        try (InputStreamDocumentData data = manager.retrieveInputStream(key)) {
            assertArrayEquals(out.toByteArray(), data.getData().readAllBytes());
        }
        // All three read paths must give the same bytes; the fetched copy is the expected value
        // for the other two.
        assertArrayEquals(out.toByteArray(), streamed.toByteArray());
        return out.toString(StandardCharsets.UTF_8);
    }

    private static void assertError(Error error, org.junit.jupiter.api.function.Executable executable) {
        ResultException ex = assertThrows(ResultException.class, executable);
        // Compares result codes, not messages. The exception message is passed along so a failure
        // shows what was actually thrown.
        assertEquals(error.getCode(), ex.getResult().getCode(), ex.getMessage());
    }

    @Test
    void sharedKeyStoreFetchOverwriteAndReadAfterTheCacheWasRemoved() throws Exception {
        start(sharedKey(run + "-a", KEY));
        assertEquals(run + "-a", fileStorage.getContainerName());
        assertNotNull(fileStorage.hasContainer());
        assertFalse(fileStorage.getClient().isDown());
        SessionId session = SessionId.create("session-store");

        DocumentInfo info = manager.storeDocument(session, content("hello azure"), "docs/report.txt", false);
        DocumentKey key = DocumentKey.create(session, info.getDocument());
        assertEquals(session.getId() + "/" + info.getDocument().getFullId(), info.getStorageId().getId());
        // 11 is the UTF-8 byte length of "hello azure".
        assertEquals(11, info.getFileSize());
        // count with false counts blobs in the container, with true the files in the local cache;
        // after one store both are 1.
        assertEquals(1, fileStorage.count(session, false));
        assertEquals(1, fileStorage.count(session, true));
        assertEquals("hello azure", fetchAllWays(key));

        // without the local copy the blob is downloaded again
        fileStorage.clearCache(session);
        assertEquals(0, fileStorage.count(session, true));
        assertEquals("hello azure", fetchAllWays(key));
        assertEquals(1, fileStorage.count(session, true));

        // a response without history replaces the blob in place; the new content is read remotely too
        manager.storeResponseDocument(key, content("second version"), "report.txt");
        assertEquals(1, fileStorage.count(session, false));
        assertEquals("second version", fetchAllWays(key));
        fileStorage.clearCache(session);
        assertEquals("second version", fetchAllWays(key));

        // a blob gone from the container fails the read and a second removal (404 from the service)
        fileStorage.remove(info.getStorageId());
        assertEquals(0, fileStorage.count(session, false));
        assertError(Error.FILE_STORAGE_RETRIEVE_CONTENT, () -> manager.fetchDocument(key, new ByteArrayOutputStream()));
        // Both failures surface as ResultException with a storage error code, not as an unchecked
        // exception.
        assertError(Error.FILE_STORAGE_REMOVE_CONTENT, () -> fileStorage.remove(info.getStorageId()));
    }

    @Test
    void sharedKeyRemoveDocumentSessionAndShutdown() throws Exception {
        start(sharedKey(run + "-b", KEY));
        SessionId session = SessionId.create("session-remove");
        SessionId other = SessionId.create("session-other");
        DocumentInfo first = manager.storeDocument(session, content("one"), "1.txt", false);
        manager.storeDocument(session, content("two"), "2.txt", false);
        DocumentInfo kept = manager.storeDocument(other, content("kept"), "3.txt", false);

        manager.removeDocument(DocumentKey.create(session, first.getDocument()));
        assertEquals(1, fileStorage.count(session, false));
        // Removing a document also deletes its cached file, found at the storage id under the
        // cache folder.
        assertFalse(new File(fileStorage.getCacheFolder(), first.getStorageId().getId()).exists());

        // Only the second document of the session is left, so the returned list has one entry, and
        // the other session's blob stays.
        assertEquals(1, manager.removeSession(session).size());
        assertEquals(0, fileStorage.count(session, false));
        assertEquals(1, fileStorage.count(other, false));
        assertEquals("kept", fetchAllWays(DocumentKey.create(other, kept.getDocument())));

        // shutdown removes the local cache and the whole container
        File cacheFolder = fileStorage.getCacheFolder();
        assertTrue(cacheFolder.isDirectory());
        manager.shutdown(false);
        manager = null;
        assertFalse(cacheFolder.exists());
        // hasContainer gives null once the container no longer exists.
        assertNull(fileStorage.hasContainer());
    }

    @Test
    void connectionStringWithContainerNameFromTheNamespace() throws Exception {
        // no url and no container name: the connection string names the endpoint, the namespace the container
        start("password: \"" + CONNECTION_STRING + "\"\nauthenticationType: CONNECTION_STRING\n");
        // The namespace given to Configuration, prefixed with "mimefen-", names the container when
        // the file gives none.
        assertEquals("mimefen-" + run, fileStorage.getContainerName());
        assertNotNull(fileStorage.hasContainer());

        SessionId session = SessionId.create("session-cs");
        DocumentInfo info = manager.storeDocument(session, content("via connection string"), "cs.txt", false);
        // Clearing the cache forces the read to download through the connection-string client.
        fileStorage.clearCache(session);
        assertEquals("via connection string", fetchAllWays(DocumentKey.create(session, info.getDocument())));
    }

    @Test
    void wrongKeyFailsCreate() {
        // create fails unchecked before the manager is set, so tearDown does nothing; the message
        // begins with the provider name.
        RuntimeException ex = assertThrows(RuntimeException.class, () -> start(sharedKey(run + "-c", WRONG_KEY)));
        assertTrue(ex.getMessage().startsWith("AZURE_BLOB"), ex.getMessage());
    }

    @Test
    void validate() throws Exception {
        start(sharedKey(run + "-d", KEY));
        String probe = run + "-probe";

        // a good configuration for a container that does not exist yet: created as a write probe and removed again
        assertTrue(provider.validate(configuration, sharedKey(probe, KEY)).isSuccess());
        assertFalse(fileStorage.client.getClient().getBlobContainerClient(probe).exists());
        // an existing container
        assertTrue(provider.validate(configuration, sharedKey(run + "-d", KEY)).isSuccess());

        // Each content must be rejected with ADMIN_CONFIG_VALIDATE_ERROR: blank text, unparseable
        // text (an unclosed flow sequence), and the wrong key with and without a container name.
        for (String content : new String[] {" ", "url: [", sharedKey(probe, WRONG_KEY), sharedKey(null, WRONG_KEY)}) {
            Result result = provider.validate(configuration, content);
            assertEquals(Error.ADMIN_CONFIG_VALIDATE_ERROR.getCode(), result.getCode(), content);
        }
    }
}
