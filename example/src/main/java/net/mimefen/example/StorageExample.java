/*
 * Runs one file through the storage plug-ins end to end. It builds the folder layout and
 * Configuration and looks up the three storage providers by name. It then creates a session,
 * stores the file, stores it again as a response document, prints its information and history,
 * copies its content back out and cleans up. The document key is rebuilt after the response step
 * so later reads address the resulting document. The anonymous token provider and session options
 * supply what createSession takes.
 */
package net.mimefen.example;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.ProviderNotFoundException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;

import net.mimefen.directories.Directories;
import net.mimefen.directories.DirectoryName;
import net.mimefen.document.DocumentInfo;
import net.mimefen.document.DocumentKey;
import net.mimefen.document.DocumentStorage;
import net.mimefen.document.manager.DefaultDocumentManager;
import net.mimefen.document.manager.DocumentManager;
import net.mimefen.document.storage.FileStorage;
import net.mimefen.id.SessionId;
import net.mimefen.provider.DocumentStorageFactory;
import net.mimefen.provider.FileStorageFactory;
import net.mimefen.provider.SessionStorageFactory;
import net.mimefen.session.IntfSessionData;
import net.mimefen.session.credentials.IUserCredentials;
import net.mimefen.session.options.ISessionOptions;
import net.mimefen.session.options.LoginOptions;
import net.mimefen.session.storage.SessionStorage;
import net.mimefen.session.token.TokenType;
import net.mimefen.system.configuration.Configuration;
import net.mimefen.system.configuration.IConfiguration;
import net.mimefen.system.configuration.IGlobalKeyStore;
import net.mimefen.utils.json.JsonHelper;
import net.mimefen.ws.rest.provider.IAuthProvider;
import net.mimefen.ws.rest.token.TokenProvider;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Does the part of the server that loads the storage plug-ins: builds the configuration over a
 * data folder, picks the file, document and session storage providers by name and runs a session
 * and a document through them.
 * <p>
 * Arguments: data folder, file, then optionally the file storage, document storage and session
 * storage provider names (LOCAL by default). Provider files are read from the folder "conf" of
 * the data folder.
 */
public final class StorageExample {

    /**
     * Stands for the web service's token provider: plain random tokens.
     */
    private static final TokenProvider TOKEN_PROVIDER = new TokenProvider() {
        @Override
        public @NotNull String provideAccessToken(@NotNull SessionId sessionId, @NotNull Instant issuedAt,
                                                  @NotNull Instant expiresAt, @NotNull IUserCredentials userCredentials) {
            // The token is "access-", the session id and the issue time in epoch milliseconds:
            // session "s1" issued at millisecond 1000 gives "access-s1-1000". Refresh tokens
            // follow the same pattern.
            return "access-" + sessionId.getId() + "-" + issuedAt.toEpochMilli();
        }

        @Override
        public @NotNull String provideRefreshToken(@NotNull SessionId sessionId, @NotNull Instant issuedAt,
                                                   @NotNull Instant expiresAt) {
            return "refresh-" + sessionId.getId() + "-" + issuedAt.toEpochMilli();
        }
    };

    /**
     * Stands for the web service's session options: tokens live ten minutes, no key stores.
     */
    private static final ISessionOptions SESSION_OPTIONS = new ISessionOptions() {
        @Override
        public @NotNull Instant calcExpiration(@NotNull TokenType tokenType) {
            // The token type is ignored, so access and refresh tokens both expire ten minutes
            // after this call.
            return Instant.now().plus(10, ChronoUnit.MINUTES);
        }

        @Override
        public @Nullable File getKeyStoreFolder() {
            return null;
        }

        @Override
        public @NotNull IGlobalKeyStore getGlobalKeyStore() {
            // The anonymous class declares no methods, so it compiles only because every
            // IGlobalKeyStore method has a default.
            return new IGlobalKeyStore() {
            };
        }

        @Override
        public @Nullable IAuthProvider getLocalProvider() {
            return null;
        }
    };

    private StorageExample() {
    }

    public static void main(String[] args) throws Exception {
        // Fewer than two arguments prints the usage and exits with status 2. An unusable folder or
        // an unknown provider exits with 1.
        if (args.length < 2) {
            System.err.println("Usage: StorageExample <data folder> <file> [file storage] [document storage] [session storage]");
            System.exit(2);
        }
        File dataFolder = new File(args[0]);
        File file = new File(args[1]);
        // Missing optional arguments fall back to LOCAL, e.g. "data in.txt AZURE_BLOB" uses
        // AZURE_BLOB files with LOCAL document and session storage.
        String fileProvider = args.length > 2 ? args[2] : "LOCAL";
        String documentProvider = args.length > 3 ? args[3] : "LOCAL";
        String sessionProvider = args.length > 4 ? args[4] : "LOCAL";

        // One folder serves as both directory roots.
        Directories directories = new Directories(dataFolder, dataFolder);
        for (DirectoryName directoryName : DirectoryName.values()) {
            // Creates every named directory up front. The result of mkdirs is not checked;
            // checkDirectories afterwards decides whether the layout is usable.
            directories.getDirectoryFile(directoryName).mkdirs();
        }
        if (!directories.checkDirectories()) {
            System.err.println("Data folder not usable: " + directories.getErrorMessage());
            System.exit(1);
        }
        IConfiguration configuration = new Configuration(directories, "mimefen-example");
        System.out.println("Configuration over " + dataFolder.getAbsolutePath());

        FileStorage fileStorage;
        DocumentStorage documentStorage;
        SessionStorage sessionStorage;
        try {
            // The file storage is created first because the document storage is created on top of
            // it.
            fileStorage = FileStorageFactory.getProvider(fileProvider).create(configuration);
            documentStorage = DocumentStorageFactory.getProvider(documentProvider).create(configuration, fileStorage);
            sessionStorage = SessionStorageFactory.getProvider(sessionProvider).create(configuration);
        } catch (ProviderNotFoundException ex) {
            System.err.println(ex.getMessage());
            System.exit(1);
            // Unreachable after exit, but the compiler needs it to treat the three storages as
            // assigned below.
            return;
        }
        System.out.println("Storages: file " + fileProvider + ", document " + documentProvider
                + ", session " + sessionProvider);
        DocumentManager documentManager = new DefaultDocumentManager(fileStorage, documentStorage);

        IntfSessionData session = sessionStorage.createSession(TOKEN_PROVIDER, SESSION_OPTIONS, LoginOptions.instance());
        SessionId sessionId = session.getSessionId();
        System.out.println("Session created: " + sessionId.getId());

        DocumentInfo stored;
        try (InputStream inputStream = new FileInputStream(file)) {
            // The input stream is closed after the store returns, whatever the outcome.
            stored = documentManager.storeDocument(sessionId, inputStream, file.getName(), true);
        }
        DocumentKey documentKey = DocumentKey.create(sessionId, stored.getDocument());
        System.out.println("Stored: " + stored.getDocument().getFullId());

        DocumentInfo revised;
        try (InputStream inputStream = new FileInputStream(file)) {
            revised = documentManager.storeResponseDocument(documentKey, inputStream, file.getName());
        }
        // The key is rebuilt from the revised document so the fetches below target the document
        // the response produced.
        documentKey = DocumentKey.create(sessionId, revised.getDocument());
        System.out.println("Stored as response document: " + revised.getDocument().getFullId());

        // The single-argument fetchDocument returns the document information, which is printed as
        // JSON.
        System.out.println("Document information: " + JsonHelper.toJson(documentManager.fetchDocument(documentKey)));
        System.out.println("History: " + JsonHelper.toJson(documentManager.fetchHistory(documentKey)));

        // The copy is written into the data folder with a "fetched-" prefix, e.g. in.txt becomes
        // fetched-in.txt.
        File fetched = new File(dataFolder, "fetched-" + file.getName());
        try (OutputStream outputStream = new FileOutputStream(fetched)) {
            documentManager.fetchDocument(documentKey, outputStream);
        }
        System.out.println("Fetched back into " + fetched.getAbsolutePath() + " (" + fetched.length() + " bytes)");

        // The size of the returned list is the number of documents removed with the session.
        System.out.println("Removed documents: " + documentManager.removeSession(sessionId).size());
        System.out.println("Session terminated: " + sessionStorage.terminateSession(sessionId));

        documentManager.shutdown(false);
        sessionStorage.shutdown(false);
        System.out.println("Shut down");
    }
}
