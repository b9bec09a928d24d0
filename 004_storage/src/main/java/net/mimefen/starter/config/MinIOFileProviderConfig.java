/*
 * Binds the MinIO provider file to its settings class, so that file is read into
 * MinIOFileStorageSettings.
 */
package net.mimefen.starter.config;

import net.mimefen.document.storage.MinIOFileStorageSettings;

/**
 * The provider file of the MinIO file storage.
 */
public class MinIOFileProviderConfig extends AbstractProviderConfig<MinIOFileStorageSettings> {

    public MinIOFileProviderConfig() {
        super(ConfigFile.PROVIDER_FILE_MINIO, MinIOFileStorageSettings.class);
    }
}
