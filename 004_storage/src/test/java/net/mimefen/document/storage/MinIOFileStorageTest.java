/*
 * Runs the MINIO file storage with the LOCAL document storage through the document manager,
 * against an S3 test server. One bucket name serves all tests of a run. Each setUp creates the
 * storage from a YAML provider file naming that bucket, and each tearDown shuts the manager down,
 * which removes the bucket and the local cache. Results are checked through the manager, the
 * storage's object counts and cache files, and the raw MinIO client.
 */
package net.mimefen.document.storage;

import io.minio.BucketExistsArgs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.mimefen.document.DocumentInfo;
import net.mimefen.document.DocumentKey;
import net.mimefen.document.DocumentStorage;
import net.mimefen.document.TestConfigurations;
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
import net.mimefen.system.configuration.IConfiguration;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The MINIO file storage with the LOCAL document storage, through the document manager, against
 * the S3 test server that test.sh starts (s3rver at 127.0.0.1:4568, key and secret S3RVER).
 */
class MinIOFileStorageTest {

    /**
     * The time stamp makes the name differ between runs. Within a run every test reuses it:
     * shutdown removes the bucket, and the next create makes it again, as the first test's
     * hasBucket check shows.
     */
    private static final String BUCKET = "mimefen-test-" + System.currentTimeMillis();

    static {
        // s3rver answers a multi-object delete now and then with 500 (two deletes in one folder race
        // to remove the emptied folder), so objects are deleted one per request
        System.setProperty("mimefen.minio.file.storage.batch.size", "1");
    }

    @TempDir
    Path tmp;

    private IConfiguration configuration;
    private FileStorageProvider provider;
    private MinIOFileStorage fileStorage;
    private DocumentStorage documentStorage;
    private DefaultDocumentManager manager;

    /**
     * Builds the provider YAML with the region inside settings. The access key is a parameter so
     * the validation test can pass a wrong one.
     */
    private static String yaml(String bucket, String accessKey) {
        return "url: \"http://127.0.0.1:4568\"\n"
                + "username: \"" + accessKey + "\"\n"
                + "password: \"S3RVER\"\n"
                + "bucketName: \"" + bucket + "\"\n"
                + "settings:\n"
                + "  region: \"us-east-1\"\n";
    }

    @BeforeEach
    void setUp() throws Exception {
        configuration = TestConfigurations.withProviderFile(TestConfigurations.create(tmp),
                ConfigFile.PROVIDER_FILE_MINIO, yaml(BUCKET, "S3RVER"));
        provider = FileStorageFactory.getProvider("MINIO");
        // The cast pins that the MINIO provider yields a MinIOFileStorage, whose count, cache and
        // bucket methods the tests call.
        fileStorage = (MinIOFileStorage) provider.create(configuration);
        documentStorage = DocumentStorageFactory.getProvider("LOCAL").create(configuration, fileStorage);
        manager = new DefaultDocumentManager(fileStorage, documentStorage);
    }

    @AfterEach
    void tearDown() {
        // removes the bucket with all objects, so each test starts with an empty bucket
        manager.shutdown(false);
    }

    private static InputStream content(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Reads the document's content in all three ways the manager offers, and checks they agree.
     */
    private String fetchAllWays(DocumentKey key) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        manager.fetchDocument(key, out);
        ByteArrayOutputStream streamed = new ByteArrayOutputStream();
        manager.retrieveStreamingOutput(key).getData().write(streamed);
        byte[] read;
        try (InputStreamDocumentData data = manager.retrieveInputStream(key)) {
            read = data.getData().readAllBytes();
        }
        // Comparing bytes rather than decoded text makes the three forms agree exactly.
        assertArrayEquals(out.toByteArray(), streamed.toByteArray());
        assertArrayEquals(out.toByteArray(), read);
        return out.toString(StandardCharsets.UTF_8);
    }

    private File cacheFile(DocumentInfo info) {
        // The local copy lies under the cache folder, at the storage id used as a relative path.
        return new File(fileStorage.getCacheFolder(), info.getStorageId().getId());
    }

    @Test
    void storeAndFetchAlsoAfterTheLocalCacheWasRemoved() throws Exception {
        // The bucket name from the YAML is used as given, not derived from the namespace.
        assertEquals(BUCKET, fileStorage.getBucketName());
        assertTrue(fileStorage.hasBucket());
        SessionId session = SessionId.create("session-store");

        DocumentInfo info = manager.storeDocument(session, content("hello minio"), "docs/report.txt", false);
        DocumentKey key = DocumentKey.create(session, info.getDocument());

        assertEquals(session.getId() + "/" + info.getDocument().getFullId(), info.getStorageId().getId());
        // The folder part "docs/" is dropped and the name is split at the dot into "report" and
        // "txt".
        assertEquals("report", info.getFileName());
        assertEquals("txt", info.getFileExtension());
        // 11 is the UTF-8 length of "hello minio".
        assertEquals(11, info.getFileSize());
        assertEquals(1, fileStorage.count(session, false));
        // Storing also leaves a local copy in the cache folder.
        assertTrue(cacheFile(info).isFile());
        assertEquals("hello minio", fetchAllWays(key));

        // without the local copy the content is downloaded again
        fileStorage.clearCache(session);
        assertFalse(cacheFile(info).exists());
        assertEquals("hello minio", fetchAllWays(key));
        // The download writes a new local copy.
        assertTrue(cacheFile(info).isFile());

        // a local copy changed on disk is not served: its size differs from the remote object
        Files.writeString(cacheFile(info).toPath(), "tampered");
        // "tampered" has 8 bytes against the remote object's 11, so the copy is rejected and the
        // content is downloaded again.
        assertEquals("hello minio", fetchAllWays(key));

        // an object gone from the bucket fails the read, even with the local copy still on disk
        fileStorage.remove(info.getStorageId());
        ResultException ex = assertThrows(ResultException.class, () -> manager.fetchDocument(key, new ByteArrayOutputStream()));
        // The read fails with FILE_STORAGE_RETRIEVE_CONTENT, and the cached copy is not used as a
        // fallback.
        assertEquals(Error.FILE_STORAGE_RETRIEVE_CONTENT.getCode(), ex.getResult().getCode());
    }

    @Test
    void storeResponseDocumentWithAndWithoutHistory() throws Exception {
        SessionId session = SessionId.create("session-response");

        // with history the response is a new document with a file of its own
        DocumentInfo parent = manager.storeDocument(session, content("original"), "a.txt", true);
        DocumentKey parentKey = DocumentKey.create(session, parent.getDocument());
        DocumentInfo response = manager.storeResponseDocument(parentKey, content("response"), "b.txt");
        assertNotEquals(parent.getStorageId(), response.getStorageId());
        // Two objects now: the parent's and the response's.
        assertEquals(2, fileStorage.count(session, false));
        // the document's active revision is now the response; the parent's file is kept
        assertEquals("response", fetchAllWays(parentKey));
        assertEquals("response", fetchAllWays(DocumentKey.create(session, response.getDocument())));
        ByteArrayOutputStream original = new ByteArrayOutputStream();
        // Reading the parent's storage id straight from the file storage shows its object still
        // holds "original".
        fileStorage.retrieve(parent.getStorageId(), original);
        assertEquals("original", original.toString(StandardCharsets.UTF_8));

        // without history the parent's file is overwritten in place
        DocumentInfo plain = manager.storeDocument(session, content("first"), "c.txt", false);
        DocumentKey plainKey = DocumentKey.create(session, plain.getDocument());
        DocumentInfo overwritten = manager.storeResponseDocument(plainKey, content("second version"), "c.txt");
        // Without history the response keeps the parent's storage id.
        assertEquals(plain.getStorageId(), overwritten.getStorageId());
        // The count stays at 3 because the overwrite replaces the object rather than adding one.
        assertEquals(3, fileStorage.count(session, false));
        assertEquals("second version", fetchAllWays(plainKey));
        // Clearing the cache before fetching shows the remote object holds the new content, not
        // only the local copy.
        fileStorage.clearCache(session);
        assertEquals("second version", fetchAllWays(plainKey));
    }

    @Test
    void removeDocumentAndSessionTouchOnlyTheirOwnObjects() throws Exception {
        SessionId session = SessionId.create("session-remove");
        SessionId other = SessionId.create("session-other");
        DocumentInfo first = manager.storeDocument(session, content("one"), "1.txt", false);
        manager.storeDocument(session, content("two"), "2.txt", false);
        // a document of the session that has no stored file (empty storage id)
        assertTrue(documentStorage.createDocument(session, false).getStorageId().isEmpty());
        DocumentInfo kept = manager.storeDocument(other, content("kept"), "3.txt", false);

        // Removing one document deletes its object and its cache file, leaving only "two" stored
        // for the session.
        manager.removeDocument(DocumentKey.create(session, first.getDocument()));
        assertEquals(1, fileStorage.count(session, false));
        assertFalse(cacheFile(first).exists());

        // The removed list has two entries, "two" and the file-less document, so documents without
        // a file are removed as well.
        assertEquals(2, manager.removeSession(session).size());
        assertEquals(0, fileStorage.count(session, false));
        // The other session keeps its object and its content.
        assertEquals(1, fileStorage.count(other, false));
        assertEquals("kept", fetchAllWays(DocumentKey.create(other, kept.getDocument())));
    }

    @Test
    void shutdownRemovesBucketAndLocalCache() throws Exception {
        manager.storeDocument(SessionId.create("session-shutdown"), content("bye"), "x.txt", false);
        File cacheFolder = fileStorage.getCacheFolder();
        // The cache folder exists once something has been stored.
        assertTrue(cacheFolder.isDirectory());

        // Shutdown runs here before tearDown calls it again, so a repeated shutdown has to cope
        // with the bucket already being gone.
        manager.shutdown(false);

        assertFalse(cacheFolder.exists());
        // hasBucket asks the server, so false means the bucket was deleted remotely, not only
        // forgotten locally.
        assertFalse(fileStorage.hasBucket());
    }

    @Test
    void validate() throws Exception {
        // A bucket name not yet on the server.
        String newBucket = BUCKET + "-validate";
        assertTrue(provider.validate(configuration, yaml(newBucket, "S3RVER")).isSuccess());
        // the check bucket was created and removed again; an existing bucket is accepted as is
        assertFalse(((MinIOClient) fileStorage.getClient()).getClient()
                .bucketExists(BucketExistsArgs.builder().bucket(newBucket).build()));
        // An existing bucket passes validation and is left in place.
        assertTrue(provider.validate(configuration, yaml(BUCKET, "S3RVER")).isSuccess());

        // s3rver checks the access key only (it does not verify V4 signatures), so the wrong
        // credentials are a wrong access key
        for (String content : new String[]{" ", yaml(newBucket, "WRONG"), "url: [not closed"}) {
            // A blank text, a wrong access key and YAML that does not parse each give an error
            // result with the same validation code.
            Result result = provider.validate(configuration, content);
            assertTrue(result.isError(), content);
            assertEquals(Error.ADMIN_CONFIG_VALIDATE_ERROR.getCode(), result.getCode());
        }
    }
}
