/*
 * Gives storage tests a configuration whose server and data roots are the same temporary path,
 * then lets them place provider files where providers read them. withProviderFile returns its
 * argument, so it chains onto create, and writing the same file again replaces its content.
 */
package net.mimefen.document;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.mimefen.directories.Directories;
import net.mimefen.directories.DirectoryName;
import net.mimefen.starter.config.ConfigFile;
import net.mimefen.system.configuration.Configuration;

import org.jetbrains.annotations.NotNull;

/**
 * Test setup shared by the storage tests: a configuration over a temp data folder, with provider
 * files written into its CONFIG directory. Published in the test-jar of mimefen-document.
 */
public final class TestConfigurations {

    private TestConfigurations() {
    }

    /**
     * @param folder server and data folder
     * @return configuration with namespace "test"
     */
    @NotNull
    public static Configuration create(@NotNull Path folder) {
        // Both directory roots point at the given folder, and the namespace "test" is the same for
        // every test.
        return new Configuration(new Directories(folder.toFile(), folder.toFile()), "test");
    }

    /**
     * Writes a provider file into the CONFIG directory of the configuration.
     *
     * @param configuration configuration
     * @param configFile    provider file
     * @param content       file content
     * @return the configuration
     * @throws IOException the file cannot be written
     */
    @NotNull
    public static Configuration withProviderFile(@NotNull Configuration configuration, @NotNull ConfigFile configFile,
                                                 @NotNull String content) throws IOException {
        Path file = configuration.getDirectories().getDirectoryFile(DirectoryName.CONFIG).toPath()
                .resolve(configFile.getFileName());
        // The CONFIG directory may not exist yet in a fresh temp folder, so it is created first;
        // an existing one is accepted.
        Files.createDirectories(file.getParent());
        Files.writeString(file, content, StandardCharsets.UTF_8);
        return configuration;
    }
}
