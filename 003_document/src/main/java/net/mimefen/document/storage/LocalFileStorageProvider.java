/*
 * Builds a LocalFileStorage from the LOCAL provider configuration by reading its settings,
 * choosing the base folder and passing on the configured file type detector and temporary
 * directory. When no url is configured, the storage gets a new private folder inside the temporary
 * directory.
 */
package net.mimefen.document.storage;

import java.io.File;

import net.mimefen.directories.DirectoryEntry;
import net.mimefen.directories.DirectoryName;
import net.mimefen.provider.FileStorageProvider;
import net.mimefen.result.Result;
import net.mimefen.starter.config.ConfigFile;
import net.mimefen.starter.config.LocalFileProviderConfig;
import net.mimefen.system.configuration.IConfiguration;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.helpers.MessageFormatter;

public class LocalFileStorageProvider extends FileStorageProvider {

    @NotNull
    private DirectoryEntry calculateStorageFolder(
            @NotNull LocalFileStorageSettings settings,
            @NotNull DirectoryEntry temporaryDirectoryEntry) {
        // An empty url gives a folder named like storage-local-<current millis> under TEMP; shared
        // usage is forced off, so the storage creates this folder and deletes it at shutdown.
        if (StringUtils.isEmpty(settings.getUrl())) {
            String name = MessageFormatter.format("storage-{}-{}", getName().toLowerCase(),
                    System.currentTimeMillis()).getMessage();
            settings.setSharedUsage(false);
            return new DirectoryEntry(new File(temporaryDirectoryEntry.getFile(), name));
        }
        return new DirectoryEntry(new File(settings.getUrl()));
    }

    @NotNull
    public FileStorage create(@NotNull IConfiguration configuration)
            throws RuntimeException {
        try {
            final LocalFileProviderConfig storageConfig = configuration.getSettings()
                    .get(getConfigFile(), LocalFileProviderConfig.class);
            final LocalFileStorageSettings settings = storageConfig.getData();
            final DirectoryEntry baseDirectory = calculateStorageFolder(settings, configuration.getDirectories()
                    .getDirectory(DirectoryName.TEMP));
            return new LocalFileStorage(settings, baseDirectory, configuration.getFileTypeDetector(),
                    configuration.getTempDirectory());
        } catch (Exception ex) {
            // Any failure, including a ResultException from folder validation or creation, is
            // rethrown unchecked with the original exception as its cause.
            throw new RuntimeException("Unable to initialize the local file storage", ex);
        }
    }

    @NotNull
    public String getName() {
        return "LOCAL";
    }

    @NotNull
    public Result validate(@NotNull IConfiguration configuration, @NotNull String content) {
        // Accepts any content without checking it.
        return Result.SUCCESS;
    }

    @NotNull
    public ConfigFile getConfigFile() {
        return ConfigFile.PROVIDER_FILE_LOCAL;
    }
}
