package net.mimefen.system.configuration;

import net.mimefen.directories.Directories;
import net.mimefen.directories.Directory;
import net.mimefen.server.worker.converter.FileTypeDetector;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The program's own configuration over a Directories and a namespace. It has no file type
 * detector and no extra temp directory.
 */
public class Configuration implements IConfiguration {

    private final Directories directories;
    private final String namespace;
    private final Settings settings;
    private final StorageClientRegistry storageClientRegistry = new StorageClientRegistry();

    public Configuration(@NotNull Directories directories, @NotNull String namespace) {
        this.directories = directories;
        this.namespace = namespace;
        this.settings = new Settings(directories);
    }

    @Override
    public @NotNull Directories getDirectories() {
        return directories;
    }

    @Override
    public @NotNull String getNamespace() {
        return namespace;
    }

    @Override
    public @NotNull Settings getSettings() {
        return settings;
    }

    @Override
    public @NotNull StorageClientRegistry getStorageClientRegistry() {
        return storageClientRegistry;
    }

    @Override
    public @Nullable FileTypeDetector getFileTypeDetector() {
        return null;
    }

    @Override
    public @Nullable Directory getTempDirectory() {
        return null;
    }
}
