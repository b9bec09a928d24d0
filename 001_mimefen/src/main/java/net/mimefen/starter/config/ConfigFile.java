package net.mimefen.starter.config;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import net.mimefen.provider.FormatStorageProvider;
import net.mimefen.system.Constants;

import org.jetbrains.annotations.NotNull;

/**
 * The provider files in the CONFIG directory and their format.
 */
public enum ConfigFile {
    PROVIDER_FILE_LOCAL(Constants.FILE_NAME_FILE_LOCAL_CONFIG, FormatStorageProvider.JSON),
    PROVIDER_FILE_SMB(Constants.FILE_NAME_FILE_SMB_CONFIG, FormatStorageProvider.JSON),
    PROVIDER_FILE_MINIO(Constants.FILE_NAME_FILE_MINIO_CONFIG, FormatStorageProvider.YAML),
    PROVIDER_FILE_AZURE_BLOB(Constants.FILE_NAME_FILE_AZURE_BLOB_CONFIG, FormatStorageProvider.YAML);

    private final String fileName;
    private final FormatStorageProvider format;

    ConfigFile(@NotNull String fileName, @NotNull FormatStorageProvider format) {
        this.fileName = fileName;
        this.format = format;
    }

    @NotNull
    public String getFileName() {
        return fileName;
    }

    @NotNull
    public FormatStorageProvider getFormat() {
        return format;
    }

    /**
     * A new mapper that reads and writes this file's format.
     */
    @NotNull
    public ObjectMapper createObjectMapper() {
        return format == FormatStorageProvider.YAML ? new ObjectMapper(new YAMLFactory()) : new ObjectMapper();
    }
}
