/*
 * Runs the document manager end to end over a LOCAL document storage and an SMB file storage built
 * from provider configuration. Each test creates a fresh folder on the share with a jcifs client
 * of its own. It then writes the storage's JSON settings pointing at that folder and builds the
 * storage and the manager from them. Results are checked through the manager and by reading the
 * files on the share directly with onShare, where a storage id maps to a path under the test
 * folder. tearDown shuts the manager down and deletes the folder.
 */
package net.mimefen.document.storage;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.stream.Stream;

import net.mimefen.directories.DirectoryName;
import net.mimefen.document.DocumentInfo;
import net.mimefen.document.DocumentKey;
import net.mimefen.document.TestConfigurations;
import net.mimefen.document.data.InputStreamDocumentData;
import net.mimefen.document.data.StreamingOutputDocumentData;
import net.mimefen.document.manager.DefaultDocumentManager;
import net.mimefen.document.manager.DocumentManager;
import net.mimefen.document.property.PasswordDocumentProperty;
import net.mimefen.health.HealthState;
import net.mimefen.id.SessionId;
import net.mimefen.password.PasswordExtended;
import net.mimefen.provider.DocumentStorageFactory;
import net.mimefen.provider.FileStorageFactory;
import net.mimefen.provider.FileStorageProvider;
import net.mimefen.provider.StorageProviderCheck;
import net.mimefen.result.Error;
import net.mimefen.result.Result;
import net.mimefen.result.ResultException;
import net.mimefen.starter.config.ConfigFile;
import net.mimefen.system.configuration.Configuration;
import net.mimefen.ws.rest.document.id.RefDocumentId;

import org.codelibs.jcifs.smb.CIFSContext;
import org.codelibs.jcifs.smb.config.PropertyConfiguration;
import org.codelibs.jcifs.smb.context.BaseContext;
import org.codelibs.jcifs.smb.impl.NtlmPasswordAuthenticator;
import org.codelibs.jcifs.smb.impl.SmbFile;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The document manager over the LOCAL document storage and the SMB file storage, created from
 * provider-file-smb.json against the Samba server test.sh starts (127.0.0.1:4450, share mimefen).
 * Each test works in its own folder of the share.
 */
class SmbFileStorageTest {

    /**
     * Root of the share. Every test folder is created directly below it, and the validation test
     * derives a missing share and a missing folder from it.
     */
    private static final String SHARE = "smb://127.0.0.1:4450/mimefen/";

    @TempDir
    Path folder;

    /**
     * The provider is looked up by the name "SMB". setUp uses it to create the storage, and the
     * validation test uses it to validate raw settings text.
     */
    private final FileStorageProvider provider = FileStorageFactory.getProvider("SMB");
    /**
     * Every document belongs to this session, except where a second session checks that removal
     * stays within one session.
     */
    private final SessionId session = SessionId.create("session1");
    private Configuration configuration;
    private SmbFile testFolder;
    private SmbFileStorage fileStorage;
    private DocumentManager manager;

    /**
     * Builds the JSON provider settings for the given url, with an empty domain and the test
     * credentials. The url is pasted in unescaped, so it must not contain quotes or backslashes.
     * The settings map carries jcifs client properties, here a response timeout of 10000.
     */
    private static String smbConfig(String url) {
        return "{\"url\": \"" + url + "\", \"domain\": \"\", \"username\": \"mimefen\", \"password\": \"mimefen\","
                + " \"settings\": {\"jcifs.smb.client.responseTimeout\": \"10000\"}}";
    }

    @BeforeEach
    void setUp() throws Exception {
        // This jcifs context, with default properties and NTLM credentials, is used only to
        // create, inspect and delete the test folder, apart from the storage's own client.
        CIFSContext context = new BaseContext(new PropertyConfiguration(new Properties()))
                .withCredentials(new NtlmPasswordAuthenticator("", "mimefen", "mimefen"));
        // A random UUID makes each folder unique, so tests and repeated runs never see each
        // other's files. The trailing slash marks a directory, which the relative lookups in
        // onShare rely on.
        testFolder = new SmbFile(SHARE + "test-" + UUID.randomUUID() + "/", context);
        testFolder.mkdir();
        // The storage is pointed at the test folder itself, so every storage id resolves relative
        // to it.
        configuration = TestConfigurations.withProviderFile(TestConfigurations.create(folder),
                ConfigFile.PROVIDER_FILE_SMB, smbConfig(testFolder.getURL().toString()));
        // The TEMP folder holds the storage's local copies.
        Files.createDirectories(configuration.getDirectories().getDirectoryFile(DirectoryName.TEMP).toPath());
        // The cast pins that the SMB provider yields an SmbFileStorage, whose probe, remove and
        // shutdown the tests call directly.
        fileStorage = (SmbFileStorage) provider.create(configuration);
        // The LOCAL document storage is created over the file storage, and the manager gets both:
        // documents are recorded locally while their content goes to the share.
        manager = new DefaultDocumentManager(fileStorage, DocumentStorageFactory.getProvider("LOCAL").create(configuration, fileStorage));
    }

    @AfterEach
    void tearDown() throws Exception {
        // manager is only null when setUp failed before building it, in which case there is
        // nothing to shut down.
        if (manager != null) {
            // false is the non-clustered shutdown, which empties the storage's folder. The
            // shutdown test calls this a second time here.
            manager.shutdown(false);
        }
        // Shutdown leaves the emptied folder in place, so it is deleted here. The check avoids
        // failing when the folder is already gone.
        if (testFolder.exists()) {
            testFolder.delete();
        }
        testFolder.close();
    }

    private static InputStream content(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Reads the whole content through the manager's stream-writing fetch and decodes it as UTF-8.
     */
    private String fetch(DocumentKey key) throws ResultException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        manager.fetchDocument(key, out);
        return out.toString(StandardCharsets.UTF_8);
    }

    private DocumentKey key(DocumentInfo info) {
        // The key pairs the test session with the document id parsed from the info, as a caller
        // would address the document.
        return DocumentKey.create(session, RefDocumentId.parse(info.getDocumentId()));
    }

    /** The file of the storage id on the share, read directly. */
    private String onShare(StorageId storageId) throws Exception {
        try (SmbFile file = new SmbFile(testFolder, storageId.getId())) {
            if (!file.exists()) {
                return null;
            }
            try (InputStream in = file.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
    }

    @Test
    void storeAndFetchInAllForms() throws Exception {
        DocumentInfo info = manager.storeDocument(session, content("hello"), "docs/report.txt", false);
        // The storage id is the session id, a slash and the document id, so each session's files
        // lie below a name of their own.
        assertEquals(session.getId() + "/" + info.getDocumentId(), info.getStorageId().getId());
        // 5 is the UTF-8 byte length of "hello", so the size comes from the stored content.
        assertEquals(5, info.getFileSize());
        assertEquals("hello", onShare(info.getStorageId()));
        // A new password makes the storage read the metadata again from a local copy.
        DocumentKey key = key(info);
        manager.updateDocument(key, List.of(PasswordDocumentProperty.create(new PasswordExtended("owner", "user"))));
        // The local copies used for the file information and the metadata are gone.
        try (Stream<Path> files = Files.walk(configuration.getDirectories().getDirectoryFile(DirectoryName.TEMP).toPath())) {
            // Walking the whole TEMP tree also catches copies in subfolders. Any regular file left
            // anywhere fails the zero count.
            assertEquals(0, files.filter(Files::isRegularFile).count());
        }
        assertEquals("hello", fetch(key));

        // The same streaming data is written first and asked for its size afterwards, which must
        // still give 5 after the write.
        StreamingOutputDocumentData streaming = manager.retrieveStreamingOutput(key);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        streaming.getData().write(out);
        assertEquals("hello", out.toString(StandardCharsets.UTF_8));
        assertEquals(5, streaming.getData().getFileSize());

        // The input stream form must support mark and reset. The try-with-resources closes it.
        try (InputStreamDocumentData data = manager.retrieveInputStream(key)) {
            InputStream stream = data.getData();
            assertEquals('h', stream.read());
            // Marking after 'h' and resetting after 'e' returns to 'e', so readAllBytes yields
            // "ello". A stream without mark support would fail here.
            stream.mark(0);
            assertEquals('e', stream.read());
            stream.reset();
            assertArrayEquals("ello".getBytes(StandardCharsets.UTF_8), stream.readAllBytes());
        }

        // The probe reports UP while the test folder on the share is reachable.
        assertEquals(HealthState.UP, fileStorage.probe(new StorageProviderCheck()).getState());
    }

    @Test
    void responsesWithHistoryAddFilesWithoutOverwrite() throws Exception {
        // true stores the document with history, so a response becomes a separate revision with a
        // file of its own.
        DocumentInfo first = manager.storeDocument(session, content("v1"), "a.txt", true);
        DocumentInfo second = manager.storeResponseDocument(key(first), content("v2"), "b.txt");
        // Distinct storage ids show the response did not overwrite the first file: both contents
        // stay on the share.
        assertNotEquals(first.getStorageId(), second.getStorageId());
        assertEquals("v1", onShare(first.getStorageId()));
        assertEquals("v2", onShare(second.getStorageId()));
        // Fetching by the first document's key yields "v2", because the key now resolves to the
        // latest revision.
        assertEquals("v2", fetch(key(first)));

        // Without history, a response replaces the content in place.
        DocumentInfo plain = manager.storeDocument(session, content("old content"), "c.txt", false);
        DocumentInfo response = manager.storeResponseDocument(key(plain), content("newer"), "d.txt");
        // The manager returns the same DocumentInfo object, updated, rather than a new document.
        assertSame(plain, response);
        assertEquals(plain.getStorageId(), response.getStorageId());
        assertEquals("newer", onShare(plain.getStorageId()));
        assertEquals("newer", fetch(key(plain)));
        // The size follows the new content: 5 for "newer", not 11 for "old content".
        assertEquals(5, manager.fetchDocument(key(plain)).getFileSize());
    }

    @Test
    void removeDocumentAndSession() throws Exception {
        // A second session's document must survive both the document removal and the session
        // removal.
        SessionId other = SessionId.create("session2");
        DocumentInfo kept = manager.storeDocument(other, content("other"), "o.txt", false);
        DocumentInfo first = manager.storeDocument(session, content("1"), "1.txt", true);
        DocumentInfo revision = manager.storeResponseDocument(key(first), content("1b"), "1.txt");
        DocumentInfo second = manager.storeDocument(session, content("2"), "2.txt", false);

        // Removing the document with history also deletes its revision's file, while the session's
        // other document stays.
        manager.removeDocument(key(first));
        assertNull(onShare(first.getStorageId()));
        assertNull(onShare(revision.getStorageId()));
        assertEquals("2", onShare(second.getStorageId()));
        // A file that is gone is an error, not ignored.
        ResultException ex = assertThrows(ResultException.class, () -> fileStorage.remove(first.getStorageId()));
        // FILE_STORAGE_FILE_NAME is the code for a storage id with no file behind it.
        assertEquals(Error.FILE_STORAGE_FILE_NAME.getCode(), ex.getResult().getCode());

        // Only the second document is left in the session, since the first and its revision are
        // already gone, so the removed list has one entry.
        assertEquals(1, manager.removeSession(session).size());
        assertNull(onShare(second.getStorageId()));
        // The other session's file is untouched, so session removal reaches only that session's
        // own files.
        assertEquals("other", onShare(kept.getStorageId()));
    }

    @Test
    void shutdownEmptiesTheFolderUnlessClustered() throws Exception {
        DocumentInfo info = manager.storeDocument(session, content("x"), "a.txt", false);

        // true is the clustered shutdown, which must leave the stored file on the share.
        fileStorage.shutdown(true);
        assertEquals("x", onShare(info.getStorageId()));

        // The non-clustered shutdown then empties the folder but keeps the folder itself.
        manager.shutdown(false);
        assertTrue(testFolder.exists());
        // Zero entries means both the session's entry and the file under it are gone.
        assertEquals(0, testFolder.list().length);
    }

    @Test
    void validateAndCreateCheckTheSharedFolder() throws Exception {
        // Settings pointing at the existing test folder pass validation.
        assertTrue(provider.validate(configuration, smbConfig(testFolder.getURL().toString())).isSuccess());

        // A blank text, a share that does not exist and a folder that does not exist are each
        // rejected with the same code. The settings text is the assertion message, so a failure
        // shows which case broke.
        for (String content : new String[] {" ", smbConfig("smb://127.0.0.1:4450/nosuchshare/"),
                smbConfig(SHARE + "nosuchfolder/")}) {
            Result result = provider.validate(configuration, content);
            assertEquals(Error.ADMIN_CONFIG_VALIDATE_ERROR.getCode(), result.getCode(), content);
        }

        // The storage refuses a folder that does not exist.
        TestConfigurations.withProviderFile(configuration, ConfigFile.PROVIDER_FILE_SMB, smbConfig(SHARE + "nosuchfolder/"));
        // create wraps the failure in a RuntimeException whose cause is the ResultException. The
        // return value of withProviderFile is unused, so that call changes this configuration and
        // create sees the missing folder.
        RuntimeException ex = assertThrows(RuntimeException.class, () -> provider.create(configuration));
        assertEquals(Error.FILE_STORAGE_PATH_ACCESS_ERROR.getCode(), ((ResultException) ex.getCause()).getResult().getCode());
    }
}
