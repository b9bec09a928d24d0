/*
 * Binds the local provider file constant to the settings class its content is read into, through
 * the parent constructor.
 */
package net.mimefen.starter.config;

import net.mimefen.document.storage.LocalFileStorageSettings;

/**
 * The provider file of the local file storage.
 */
public class LocalFileProviderConfig extends AbstractProviderConfig<LocalFileStorageSettings> {

    public LocalFileProviderConfig() {
        super(ConfigFile.PROVIDER_FILE_LOCAL, LocalFileStorageSettings.class);
    }
}
