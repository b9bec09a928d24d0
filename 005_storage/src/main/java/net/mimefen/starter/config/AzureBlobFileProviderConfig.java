/*
 * Ties the AZURE_BLOB provider file constant to AzureBlobFileStorageSettings, the settings type
 * handed to the AbstractProviderConfig base.
 */
package net.mimefen.starter.config;

import net.mimefen.document.storage.AzureBlobFileStorageSettings;

/**
 * The provider file of the Azure Blob file storage.
 */
public class AzureBlobFileProviderConfig extends AbstractProviderConfig<AzureBlobFileStorageSettings> {

    public AzureBlobFileProviderConfig() {
        super(ConfigFile.PROVIDER_FILE_AZURE_BLOB, AzureBlobFileStorageSettings.class);
    }
}
