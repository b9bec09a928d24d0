package net.mimefen.provider;

import static org.junit.jupiter.api.Assertions.*;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Path;
import java.nio.file.ProviderNotFoundException;

import net.mimefen.directories.Directories;
import net.mimefen.directories.DirectoryEntry;
import net.mimefen.directories.DirectoryName;
import net.mimefen.document.storage.FileStorage;
import net.mimefen.result.Error;
import net.mimefen.result.Result;
import net.mimefen.session.storage.LocalSessionStorageProvider;
import net.mimefen.starter.config.ConfigFile;
import net.mimefen.system.configuration.Configuration;
import net.mimefen.system.configuration.IConfiguration;

import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StorageProviderFactoryTest {

    @TempDir
    Path tempDir;

    @Test
    void providersByName() throws Exception {
        assertInstanceOf(LocalSessionStorageProvider.class, SessionStorageFactory.getProvider("LOCAL"));
        assertThrows(ProviderNotFoundException.class, () -> SessionStorageFactory.getProvider("local"));
        assertThrows(ProviderNotFoundException.class, () -> DocumentStorageFactory.getProvider("UNKNOWN"));
        assertThrows(ProviderNotFoundException.class, () -> FileStorageFactory.getProvider("UNKNOWN"));

        // Jackson resolves providers by name; unknown names give the no-op providers
        ObjectMapper objectMapper = new ObjectMapper();
        assertInstanceOf(LocalSessionStorageProvider.class, objectMapper.readValue("{\"name\":\"LOCAL\"}", SessionStorageProvider.class));
        assertInstanceOf(NoOpSessionStorageProvider.class, objectMapper.readValue("{\"name\":\"UNKNOWN\"}", SessionStorageProvider.class));
        assertInstanceOf(NoOpDocumentStorageProvider.class, objectMapper.readValue("{\"name\":\"UNKNOWN\"}", DocumentStorageProvider.class));
        assertInstanceOf(NoOpFileStorageProvider.class, objectMapper.readValue("{\"name\":\"UNKNOWN\"}", FileStorageProvider.class));

        IConfiguration configuration = new Configuration(Directories.defaultInstance(tempDir.toFile()), "test");
        assertThrows(RuntimeException.class, () -> SessionStorageFactory.getDefaultProvider().create(configuration));
        assertTrue(SessionStorageFactory.getProvider("LOCAL").validate(configuration, "anything").isSuccess());
    }

    @Test
    void providerFile() throws Exception {
        // A file storage provider whose settings live in the local provider file
        FileStorageProvider provider = new FileStorageProvider() {
            @Override
            public ConfigFile getConfigFile() {
                return ConfigFile.PROVIDER_FILE_LOCAL;
            }

            @Override
            public @NotNull FileStorage create(@NotNull IConfiguration configuration) {
                throw new UnsupportedOperationException();
            }

            @Override
            public @NotNull String getName() {
                return "TEST";
            }
        };
        Directories directories = Directories.defaultInstance(tempDir.toFile());
        DirectoryEntry config = directories.getDirectory(DirectoryName.CONFIG);
        assertEquals("", provider.readFileContent(config));

        String content = "{\"url\":\"file:///data\",\"username\":\"user\"}";
        provider.writeFileContent(config, content);
        assertTrue(directories.getDirectoryFile(DirectoryName.CONFIG).toPath().resolve("provider-file-local.json").toFile().isFile());
        assertEquals(content, provider.readFileContent(config));
        assertEquals(FormatStorageProvider.JSON, provider.getFormat());

        assertTrue(provider.validate(content).isSuccess());
        Result invalid = provider.validate(new Configuration(directories, "test"), "{\"url\":");
        assertEquals(Error.PARAMETER_VALUE_ERROR.getCode(), invalid.getCode());
    }
}
