/*
 * Builds the LOCAL file storage and LOCAL document storage through their providers before each
 * test, joins them in a DefaultDocumentManager, and shuts the manager down after each test, so
 * every case runs the whole store, fetch, revise and remove path on files under the temp folder.
 * The file storage is kept as its concrete type for getFileCount, which shows whether a response
 * added a file or replaced one. Documents are addressed by keys built from a session and a
 * document id, with or without a history id.
 */
package net.mimefen.document.manager;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import net.mimefen.document.DocumentHistoryEntry;
import net.mimefen.document.DocumentInfo;
import net.mimefen.document.DocumentKey;
import net.mimefen.document.DocumentPropertyType;
import net.mimefen.document.DocumentStorage;
import net.mimefen.document.TestConfigurations;
import net.mimefen.document.data.InputStreamDocumentData;
import net.mimefen.document.data.StreamingOutputDocumentData;
import net.mimefen.document.property.PasswordDocumentProperty;
import net.mimefen.document.property.StringDocumentProperty;
import net.mimefen.document.storage.LocalFileStorage;
import net.mimefen.id.SessionId;
import net.mimefen.password.PasswordExtended;
import net.mimefen.provider.DocumentStorageFactory;
import net.mimefen.provider.FileStorageFactory;
import net.mimefen.result.Error;
import net.mimefen.result.ResultException;
import net.mimefen.system.configuration.Configuration;
import net.mimefen.ws.rest.document.id.RefDocumentId;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The document manager over the LOCAL document storage and the LOCAL file storage, both created by
 * their providers as the program does.
 */
class DefaultDocumentManagerTest {

    @TempDir
    Path folder;

    private LocalFileStorage fileStorage;
    private DocumentManager manager;
    /**
     * Every document belongs to this session unless a test names another one.
     */
    private final SessionId session = SessionId.create("session1");

    @BeforeEach
    void setUp() {
        Configuration configuration = TestConfigurations.create(folder);
        // The cast holds because the LOCAL provider creates a LocalFileStorage, the type that
        // offers getFileCount.
        fileStorage = (LocalFileStorage) FileStorageFactory.getProvider("LOCAL").create(configuration);
        // The document storage receives the same file storage instance that the manager gets, so
        // both work on one set of files.
        DocumentStorage documentStorage = DocumentStorageFactory.getProvider("LOCAL").create(configuration, fileStorage);
        manager = new DefaultDocumentManager(fileStorage, documentStorage);
    }

    @AfterEach
    void tearDown() {
        manager.shutdown(false);
    }

    private static InputStream content(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Writes the addressed revision into memory and decodes it as UTF-8 for a direct text
     * comparison.
     */
    private String fetch(DocumentKey key) throws ResultException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        manager.fetchDocument(key, out);
        return out.toString(StandardCharsets.UTF_8);
    }

    /**
     * Parsing the bare document id gives a key without history id, which reaches the active
     * revision.
     */
    private DocumentKey key(DocumentInfo info) {
        return DocumentKey.create(session, RefDocumentId.parse(info.getDocumentId()));
    }

    /**
     * Only the error code is compared; the exception message is passed so a failed assertion shows
     * it.
     */
    private static void assertError(Error error, org.junit.jupiter.api.function.Executable executable) {
        ResultException ex = assertThrows(ResultException.class, executable);
        assertEquals(error.getCode(), ex.getResult().getCode(), ex.getMessage());
    }

    @Test
    void storeAndFetchInAllForms() throws Exception {
        // The path ends at the last slash and the extension starts at the last dot, so
        // "docs/report.final.txt" gives "docs/", "report.final" and "txt".
        DocumentInfo info = manager.storeDocument(session, content("hello"), "docs/report.final.txt", false);
        assertEquals("report.final", info.getFileName());
        assertEquals("txt", info.getFileExtension());
        assertEquals("docs/", info.getFilePath());
        // The size is in bytes of the stored content: "hello" in UTF-8 is 5.
        assertEquals(5, info.getFileSize());
        // The storage id is the session id, a slash and the document id, which keeps each
        // session's files apart.
        assertEquals(session.getId() + "/" + info.getDocumentId(), info.getStorageId().getId());
        assertEquals(1, fileStorage.getFileCount(session));

        DocumentKey key = key(info);
        assertEquals("hello", fetch(key));

        StreamingOutputDocumentData streaming = manager.retrieveStreamingOutput(key);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        streaming.getData().write(out);
        assertEquals("hello", out.toString(StandardCharsets.UTF_8));
        assertEquals("report.final", streaming.getData().getFileName());
        assertEquals(5, streaming.getData().getFileSize());

        // The input stream form is closeable, so it is read inside try-with-resources.
        try (InputStreamDocumentData data = manager.retrieveInputStream(key)) {
            InputStream stream = data.getData();
            assertTrue(stream.markSupported());
            // Resetting after a read with mark(0) still works, so the read limit is not enforced
            // on this stream.
            stream.mark(0);
            assertEquals('h', stream.read());
            stream.reset();
            assertArrayEquals("hello".getBytes(StandardCharsets.UTF_8), stream.readAllBytes());
        }

        // The listing without history holds the one stored document, equal to the returned info.
        assertEquals(List.of(info), manager.fetchDocuments(session, false));
    }

    @Test
    void responsesWithHistoryBecomeRevisions() throws Exception {
        // True enables history, so later responses become revisions instead of overwriting this
        // one.
        DocumentInfo first = manager.storeDocument(session, content("v1"), "a.txt", true);
        DocumentKey key = key(first);

        DocumentInfo second = manager.storeResponseDocument(key, content("v2"), "b.txt");
        // The first store is revision 1, so the first response is 2; it keeps the document id but
        // gets its own storage id.
        assertEquals(2, second.getHistoryId());
        assertEquals(first.getDocumentId(), second.getDocumentId());
        assertNotEquals(first.getStorageId(), second.getStorageId());
        // The active revision is now the response.
        assertEquals("v2", fetch(key));
        assertEquals("b", manager.fetchDocument(key).getFileName());
        DocumentInfo third = manager.storeResponseDocument(key, content("v3"), "c.txt");
        assertEquals(3, third.getHistoryId());
        // Three revisions, three files: no revision overwrote another.
        assertEquals(3, fileStorage.getFileCount(session));

        List<DocumentHistoryEntry> history = manager.fetchHistory(key);
        assertEquals(List.of(1, 2, 3), history.stream().map(DocumentHistoryEntry::getId).toList());
        // Only the latest stored response is active.
        assertEquals(List.of(false, false, true), history.stream().map(DocumentHistoryEntry::isActive).toList());
        assertEquals(3, manager.fetchHistoryEntry(key).getId());

        // Each response names the revision it was made from as its parent.
        assertEquals(List.of(second), manager.fetchParentDocuments(key));
        // Addressing revision 2 explicitly lists revision 3, the response stored while 2 was
        // active.
        assertEquals(List.of(third), manager.fetchParentDocuments(
                DocumentKey.create(session, RefDocumentId.create(first.getDocumentId(), 2))));

        // Switching back makes revision 1 the one fetched without a history id.
        DocumentInfo switched = manager.switchActiveHistory(DocumentKey.create(session, RefDocumentId.create(first.getDocumentId(), 1)));
        assertSame(first, switched);
        assertEquals("v1", fetch(key));
        // An explicit history id still reaches a revision that is no longer active.
        assertEquals("v2", fetch(DocumentKey.create(session, RefDocumentId.create(first.getDocumentId(), 2))));
        assertEquals(1, manager.fetchHistoryEntry(key).getId());
        // With false only the active revision is listed; true lists all three.
        assertEquals(1, manager.fetchDocuments(session, false).size());
        assertEquals(3, manager.fetchDocuments(session, true).size());
    }

    @Test
    void responseWithoutHistoryReplacesContentInPlace() throws Exception {
        // Without history a response overwrites the stored file and updates the same info object.
        DocumentInfo info = manager.storeDocument(session, content("old"), "a.txt", false);
        DocumentKey key = key(info);

        DocumentInfo response = manager.storeResponseDocument(key, content("newer"), "b.pdf");
        assertSame(info, response);
        assertEquals(info.getStorageId(), response.getStorageId());
        assertEquals("newer", fetch(key));
        assertEquals("b", manager.fetchDocument(key).getFileName());
        // The size follows the response: "newer" is 5 bytes.
        assertEquals(5, manager.fetchDocument(key).getFileSize());
        // Still one file and no history entries: the old content is not kept.
        assertEquals(1, fileStorage.getFileCount(session));
        assertTrue(manager.fetchHistory(key).isEmpty());
    }

    @Test
    void updateDocumentChangesFileNameAndPassword() throws Exception {
        DocumentKey key = key(manager.storeDocument(session, content("x"), "a.txt", false));
        PasswordExtended password = new PasswordExtended("owner", "user");

        // Each property is applied by its type: FILENAME replaces the name, and the password
        // property stores the given object itself.
        manager.updateDocument(key, List.of(
                StringDocumentProperty.create(DocumentPropertyType.FILENAME, "renamed"),
                PasswordDocumentProperty.create(password)));

        DocumentInfo updated = manager.fetchDocument(key);
        assertEquals("renamed", updated.getFileName());
        assertSame(password, updated.getPasswords());
        // Changing properties leaves the content as stored.
        assertEquals("x", fetch(key));
    }

    @Test
    void removeDocumentAndSession() throws Exception {
        SessionId other = SessionId.create("session2");
        // A document in a second session shows that removal stays inside one session.
        DocumentInfo kept = manager.storeDocument(other, content("other"), "o.txt", false);
        DocumentInfo first = manager.storeDocument(session, content("1"), "1.txt", true);
        manager.storeResponseDocument(key(first), content("1b"), "1.txt");
        DocumentInfo second = manager.storeDocument(session, content("2"), "2.txt", false);
        // Revision 1, its response and the second document make three files in this session.
        assertEquals(3, fileStorage.getFileCount(session));

        // Removing a document removes all its revisions with their files.
        manager.removeDocument(key(first));
        // Only the second document's file remains.
        assertEquals(1, fileStorage.getFileCount(session));
        assertError(Error.WEBSERVICE_INVALID_DOCUMENT_ID, () -> manager.fetchDocument(key(first)));
        // A second remove reports the unknown id rather than passing silently.
        assertError(Error.WEBSERVICE_INVALID_DOCUMENT_ID, () -> manager.removeDocument(key(first)));

        // removeSession returns the documents it removed, here the one still present.
        assertEquals(List.of(second), manager.removeSession(session));
        assertEquals(0, fileStorage.getFileCount(session));
        assertTrue(manager.fetchDocuments(session, true).isEmpty());
        assertError(Error.WEBSERVICE_INVALID_DOCUMENT_ID, () -> manager.fetchDocument(key(second)));
        // Other sessions keep their documents.
        assertEquals("other", fetch(DocumentKey.create(other, RefDocumentId.parse(kept.getDocumentId()))));
    }

    @Test
    void unknownDocumentAndBadHistoryIdFail() throws Exception {
        DocumentInfo info = manager.storeDocument(session, content("x"), "a.txt", true);
        // A well-formed id that was never stored in this session.
        DocumentKey unknown = DocumentKey.create(session, RefDocumentId.create("0123456789abcdef"));

        assertError(Error.WEBSERVICE_INVALID_DOCUMENT_ID, () -> manager.fetchDocument(unknown));
        assertError(Error.WEBSERVICE_INVALID_DOCUMENT_ID, () -> manager.retrieveStreamingOutput(unknown));
        assertError(Error.WEBSERVICE_INVALID_DOCUMENT_ID, () -> manager.storeResponseDocument(unknown, content("y"), "b.txt"));
        // The document of another session is unknown as well.
        assertError(Error.WEBSERVICE_INVALID_DOCUMENT_ID,
                () -> manager.fetchDocument(DocumentKey.create(SessionId.create("session2"), RefDocumentId.parse(info.getDocumentId()))));

        // History id 5 is beyond the single revision, so the document is found but the revision is
        // not.
        DocumentKey badHistory = DocumentKey.create(session, RefDocumentId.create(info.getDocumentId(), 5));
        assertError(Error.WEBSERVICE_INVALID_HISTORY_ID, () -> manager.fetchDocument(badHistory));
        assertError(Error.WEBSERVICE_INVALID_HISTORY_ID, () -> manager.retrieveInputStream(badHistory));
        // A failed switch leaves the active revision as it was.
        assertError(Error.WEBSERVICE_INVALID_HISTORY_ID, () -> manager.switchActiveHistory(badHistory));
        assertEquals(info.getDocumentId(), manager.fetchDocument(DocumentKey.create(session, RefDocumentId.parse(info.getDocumentId()))).getDocumentId());
        assertFalse(manager.fetchDocuments(session, false).isEmpty());
    }
}
