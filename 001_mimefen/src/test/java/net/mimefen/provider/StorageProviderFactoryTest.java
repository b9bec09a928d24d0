/*
 * Checks how storage providers are found by name, both through the factories and through Jackson,
 * and how session providers behave on a plain test configuration.
 */
package net.mimefen.provider;

import static org.junit.jupiter.api.Assertions.*;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Path;
import java.nio.file.ProviderNotFoundException;

import net.mimefen.directories.Directories;
import net.mimefen.session.storage.LocalSessionStorageProvider;
import net.mimefen.system.configuration.Configuration;
import net.mimefen.system.configuration.IConfiguration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StorageProviderFactoryTest {

    @TempDir
    Path tempDir;

    @Test
    void providersByName() throws Exception {
        // The factory resolves "LOCAL" to LocalSessionStorageProvider.
        assertInstanceOf(LocalSessionStorageProvider.class, SessionStorageFactory.getProvider("LOCAL"));
        // Names are case-sensitive, and a name the factory lacks throws ProviderNotFoundException
        // instead of giving a default.
        assertThrows(ProviderNotFoundException.class, () -> SessionStorageFactory.getProvider("local"));
        assertThrows(ProviderNotFoundException.class, () -> DocumentStorageFactory.getProvider("UNKNOWN"));
        assertThrows(ProviderNotFoundException.class, () -> FileStorageFactory.getProvider("UNKNOWN"));

        // Jackson resolves providers by name; unknown names give the no-op providers
        ObjectMapper objectMapper = new ObjectMapper();
        assertInstanceOf(LocalSessionStorageProvider.class, objectMapper.readValue("{\"name\":\"LOCAL\"}", SessionStorageProvider.class));
        assertInstanceOf(NoOpSessionStorageProvider.class, objectMapper.readValue("{\"name\":\"UNKNOWN\"}", SessionStorageProvider.class));
        assertInstanceOf(NoOpDocumentStorageProvider.class, objectMapper.readValue("{\"name\":\"UNKNOWN\"}", DocumentStorageProvider.class));
        assertInstanceOf(NoOpFileStorageProvider.class, objectMapper.readValue("{\"name\":\"UNKNOWN\"}", FileStorageProvider.class));
        // Only the name is written
        assertEquals("{\"name\":\"NOOP\"}", objectMapper.writeValueAsString(new NoOpFileStorageProvider()));

        // The configuration sits over a fresh default folder layout below the test's temporary
        // folder.
        IConfiguration configuration = new Configuration(Directories.defaultInstance(tempDir.toFile()), "test");
        // LocalSessionStorageTest creates LOCAL from a configuration built the same way, yet the
        // default provider throws on create here.
        assertThrows(RuntimeException.class, () -> SessionStorageFactory.getDefaultProvider().create(configuration));
        // Validation of LOCAL succeeds whatever value it is given, here "anything".
        assertTrue(SessionStorageFactory.getProvider("LOCAL").validate(configuration, "anything").isSuccess());
    }
}
