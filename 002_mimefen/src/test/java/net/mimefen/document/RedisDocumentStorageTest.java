/*
 * Drives the document manager against one or more Redis document storages that share a namespace
 * and one LOCAL file storage in a temporary folder. setUp writes the Redisson YAML into the CONFIG
 * directory before any storage is created. createManager records each storage so that tearDown can
 * shut them down in creation order, and the helpers turn strings into streams, keys and read-back
 * text. The tests walk a document through revisions, history switching, property update and
 * removal, then check that two managers on one namespace share documents and revision counters
 * while sessions are removed separately.
 */
package net.mimefen.document;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.mimefen.directories.Directories;
import net.mimefen.directories.DirectoryName;
import net.mimefen.document.manager.DefaultDocumentManager;
import net.mimefen.document.manager.DocumentManager;
import net.mimefen.document.property.StringDocumentProperty;
import net.mimefen.document.storage.FileStorage;
import net.mimefen.id.SessionId;
import net.mimefen.provider.DocumentStorageFactory;
import net.mimefen.provider.FileStorageFactory;
import net.mimefen.result.Error;
import net.mimefen.result.ResultException;
import net.mimefen.system.Constants;
import net.mimefen.system.configuration.Configuration;
import net.mimefen.system.configuration.IConfiguration;
import net.mimefen.ws.rest.document.id.RefDocumentId;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Document information kept in Redis (provider "REDIS") over the LOCAL file storage, driven through
 * the document manager against the Redis server started by test.sh.
 */
class RedisDocumentStorageTest {

    /**
     * JUnit supplies a fresh folder for each test; it is passed as both arguments of Directories,
     * so the config and the stored files land in it.
     */
    @TempDir
    File folder;

    private IConfiguration configuration;
    private FileStorage fileStorage;
    /**
     * Every storage created in a test, in creation order; tearDown relies on this order to tell
     * the last one apart.
     */
    private final List<DocumentStorage> storages = new ArrayList<>();

    @BeforeEach
    void setUp() throws Exception {
        Directories directories = new Directories(folder, folder);
        File config = directories.getDirectoryFile(DirectoryName.CONFIG);
        Files.createDirectories(config.toPath());
        // The REDIS provider reads this file when it creates a storage, so the file must exist
        // before createManager runs; it points at the local server on the default port.
        Files.writeString(new File(config, Constants.FILE_NAME_DOCUMENT_REDIS_CONFIG).toPath(),
                "singleServerConfig:\n  address: \"redis://127.0.0.1:6379\"\n");
        // A namespace of its own per run, so runs never see each other's documents.
        configuration = new Configuration(directories, "test-" + UUID.randomUUID());
        // One file storage is shared by all managers of a test, so every node reads the same
        // stored files.
        fileStorage = FileStorageFactory.getProvider("LOCAL").create(configuration);
    }

    @AfterEach
    void tearDown() {
        // Only the last storage drops the shared maps; the others just close their client.
        for (int i = 0; i < storages.size(); i++) {
            // With three storages, the flags passed are true, true, false.
            storages.get(i).shutdown(i < storages.size() - 1);
        }
        fileStorage.shutdown(false);
    }

    /** A manager over a new Redis document storage, as each node of a cluster builds it. */
    private DocumentManager createManager() {
        DocumentStorage storage = DocumentStorageFactory.getProvider("REDIS").create(configuration, fileStorage);
        // Fails the test if the REDIS provider returned some other DocumentStorage type.
        assertInstanceOf(RedisDocumentStorage.class, storage);
        storages.add(storage);
        return new DefaultDocumentManager(fileStorage, storage);
    }

    private static ByteArrayInputStream stream(String content) {
        return new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * fetchDocument with an output stream copies the content of the revision that the key selects;
     * the bytes are decoded as UTF-8, matching how stream encoded them.
     */
    private static String read(DocumentManager manager, DocumentKey key) throws ResultException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        manager.fetchDocument(key, out);
        return out.toString(StandardCharsets.UTF_8);
    }

    /**
     * History id 0 gives a key for the bare id, which reads whatever revision is active, as the
     * test below relies on.
     */
    private static DocumentKey key(SessionId session, String id, int historyId) throws Exception {
        return DocumentKey.create(session, RefDocumentId.create(id, historyId));
    }

    @Test
    void storeRevisionsHistoryUpdateAndRemove() throws Exception {
        DocumentManager manager = createManager();
        SessionId session = SessionId.create("session-a");

        // The first stored file becomes revision 1 of the new id, as fetchHistory shows later.
        DocumentInfo stored = manager.storeDocument(session, stream("first"), "a.txt", true);
        String id = stored.getDocument().getId();
        DocumentKey key = key(session, id, 0);
        assertEquals("first", read(manager, key));

        // A response document is revision 2 and becomes the active one.
        DocumentInfo revision = manager.storeResponseDocument(key, stream("second"), "a.txt");
        assertEquals(2, revision.getHistoryId());
        assertEquals("second", read(manager, key));
        List<DocumentHistoryEntry> history = manager.fetchHistory(key);
        // History lists the revisions in ascending order, with exactly one active entry.
        assertEquals(List.of(1, 2), history.stream().map(DocumentHistoryEntry::getId).toList());
        assertEquals(List.of(false, true), history.stream().map(DocumentHistoryEntry::isActive).toList());

        // Switching back to revision 1 changes what the bare id reads; revision 2 stays readable.
        manager.switchActiveHistory(key(session, id, 1));
        assertEquals("first", read(manager, key));
        assertEquals("second", read(manager, key(session, id, 2)));
        assertEquals(List.of(true, false), manager.fetchHistory(key).stream().map(DocumentHistoryEntry::isActive).toList());
        // With false, only the active entry of the id is listed; with true, every revision, here 1
        // and 2.
        assertEquals(1, manager.fetchDocuments(session, false).size());
        assertEquals(2, manager.fetchDocuments(session, true).size());
        // Revision 3 was never stored, so the key is rejected as an invalid history id rather than
        // read as empty.
        ResultException noRevision = assertThrows(ResultException.class, () -> manager.fetchDocument(key(session, id, 3)));
        assertEquals(Error.WEBSERVICE_INVALID_HISTORY_ID.getCode(), noRevision.getResult().getCode());

        // An update is written back to Redis.
        manager.updateDocument(key, List.of(StringDocumentProperty.create(DocumentPropertyType.FILENAME, "renamed")));
        // The new file name shows on the next fetch, read back from Redis.
        assertEquals("renamed", manager.fetchDocument(key).getFileName());

        // Removing drops every revision with its file; a second removal knows the id no more.
        manager.removeDocument(key);
        assertTrue(manager.fetchDocuments(session, true).isEmpty());
        ResultException gone = assertThrows(ResultException.class, () -> manager.fetchDocument(key));
        assertEquals(Error.WEBSERVICE_INVALID_DOCUMENT_ID.getCode(), gone.getResult().getCode());
        // The file behind the first revision is gone from the file storage as well, not only its
        // Redis entry.
        assertThrows(ResultException.class, () -> fileStorage.retrieve(stored.getStorageId(), new ByteArrayOutputStream()));
        // Removing an unknown id fails; it is not a no-op.
        assertThrows(ResultException.class, () -> manager.removeDocument(key));
    }

    @Test
    void storagesWithOneNamespaceShareDocumentsAndSessionsAreRemovedApart() throws Exception {
        DocumentManager first = createManager();
        DocumentManager second = createManager();
        SessionId sessionA = SessionId.create("session-a");
        SessionId sessionB = SessionId.create("session-b");

        String id = first.storeDocument(sessionA, stream("first"), "a.txt", true).getDocument().getId();
        DocumentKey key = key(sessionA, id, 0);
        // The second manager has its own Redis client, yet it reads a document stored through the
        // first.
        assertEquals("first", read(second, key));
        // The revision counter is shared too: a revision made on one node is active on the other.
        assertEquals(2, second.storeResponseDocument(key, stream("second"), "a.txt").getHistoryId());
        assertEquals("second", read(first, key));
        // A document of another session, stored through the second node, must survive the removal
        // of session A.
        String other = second.storeDocument(sessionB, stream("other"), "b.txt", false).getDocument().getId();

        // removeSession returns every revision of the session's documents, here revisions 1 and 2
        // of one id.
        List<DocumentInfo> removed = second.removeSession(sessionA);
        assertEquals(2, removed.size());
        assertTrue(first.fetchDocuments(sessionA, true).isEmpty());
        assertThrows(ResultException.class, () -> first.fetchDocument(key));
        // Session B's document is still readable through the first node.
        assertEquals("other", read(first, key(sessionB, other, 0)));
        assertEquals(1, first.fetchDocuments(sessionB, true).size());
    }
}
