package net.mimefen.system.configuration;

import java.io.File;

import net.mimefen.directories.Directories;
import net.mimefen.directories.DirectoryName;
import net.mimefen.starter.config.Config;
import net.mimefen.starter.config.ConfigFile;

import org.jetbrains.annotations.NotNull;

/**
 * Loads provider files from the CONFIG directory. An absent file gives the defaults.
 */
public class Settings {

    private final Directories directories;

    public Settings(@NotNull Directories directories) {
        this.directories = directories;
    }

    @NotNull
    public <T extends Config<?>> T get(@NotNull ConfigFile configFile, @NotNull Class<T> configClass) {
        try {
            T config = configClass.getDeclaredConstructor().newInstance();
            config.load(new File(directories.getDirectoryFile(DirectoryName.CONFIG), configFile.getFileName()), null);
            return config;
        } catch (Exception ex) {
            throw new IllegalStateException("Unable to load the configuration file " + configFile.getFileName(), ex);
        }
    }
}
