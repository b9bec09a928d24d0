/*
 * Binds the SMB provider file constant to the settings class that its content is read into.
 */
package net.mimefen.starter.config;

import net.mimefen.document.storage.SmbFileStorageSettings;

/**
 * The provider file of the SMB file storage.
 */
public class SmbFileProviderConfig extends AbstractProviderConfig<SmbFileStorageSettings> {

    public SmbFileProviderConfig() {
        super(ConfigFile.PROVIDER_FILE_SMB, SmbFileStorageSettings.class);
    }
}
