package net.mimefen.system.configuration;

import net.mimefen.directories.Directories;
import net.mimefen.directories.Directory;
import net.mimefen.server.worker.converter.FileTypeDetector;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What a storage provider reads from the running server when it creates its storage.
 */
public interface IConfiguration {

    @NotNull
    Directories getDirectories();

    /**
     * Name that nodes sharing the same storages have in common.
     */
    @NotNull
    String getNamespace();

    @NotNull
    Settings getSettings();

    @NotNull
    StorageClientRegistry getStorageClientRegistry();

    @Nullable
    FileTypeDetector getFileTypeDetector();

    @Nullable
    Directory getTempDirectory();

}
