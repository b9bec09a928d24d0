/*
 * Builds the Azure blob file storage from the provider's config file, and checks submitted
 * provider config by talking to the storage account. create reads the settings and fills in a
 * container name from the configuration namespace when none is set. It then obtains an
 * AzureBlobClient through the storage client registry and pairs it with a new temp folder.
 * validate parses the submitted text into separate settings and builds its own client. It then
 * probes the container listing and, when a container is named, checks that it exists or creates
 * and deletes it.
 */
package net.mimefen.document.storage;

import com.azure.core.http.rest.PagedIterable;
import com.azure.storage.blob.BlobContainerClient;
import com.azure.storage.blob.BlobServiceClient;
import com.azure.storage.blob.models.BlobContainerItem;

import java.io.File;

import net.mimefen.directories.DirectoryEntry;
import net.mimefen.directories.DirectoryName;
import net.mimefen.provider.FileStorageProvider;
import net.mimefen.result.Error;
import net.mimefen.result.Result;
import net.mimefen.result.ResultException;
import net.mimefen.starter.config.AzureBlobFileProviderConfig;
import net.mimefen.starter.config.ConfigFile;
import net.mimefen.system.configuration.IConfiguration;
import net.mimefen.utils.namespace.NamespaceBuilder;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.helpers.MessageFormatter;

/**
 * Provider for Azure blob storage. Allows to use Microsoft Azure as backend
 * storage.
 *
 * @see AzureBlobFileStorage
 */

public class AzureBlobFileStorageProvider extends FileStorageProvider {
    /**
     * {@inheritDoc}
     */
    @Override
    @NotNull
    public FileStorage create(@NotNull IConfiguration configuration) throws RuntimeException {
        try {
            AzureBlobFileProviderConfig providerConfig = configuration.getSettings()
                    .get(getConfigFile(), AzureBlobFileProviderConfig.class);
            AzureBlobFileStorageSettings config = providerConfig.getData();

            final String containerName = config.getContainerName();
            // isEmpty fires only for null or "", so a name made of spaces is kept as is. The
            // derived name is written back into the same settings object that the client lambda
            // below reads.
            if (StringUtils.isEmpty(containerName)) {
                String newContainerName = NamespaceBuilder.buildAzureBlobContainerName(configuration.getNamespace());
                config.setContainerName(newContainerName);
            }

            // The lambda wraps construction failures in a RuntimeException carrying the provider
            // name. The outer catch then rethrows with that exception's cause, so callers see the
            // original failure under one wrapper instead of two.
            AzureBlobClient client = configuration.getStorageClientRegistry()
                    .getOrAdd(AzureBlobClient.class, () -> {
                        try {
                            return new AzureBlobClient(config, true);
                        } catch (final Exception e) {
                            throw new RuntimeException(getName() + ": Unable to initialize the file storage", e);
                        }
                    });

            // Yields "storage-azure_blob-" followed by the current epoch millis. The timestamp
            // keeps folders from separate create calls apart unless two calls land in the same
            // millisecond.
            String folderName = MessageFormatter.format("storage-{}-{}", getName().toLowerCase(),
                    System.currentTimeMillis()).getMessage();

            // The folder lies under the TEMP directory. This method only builds the DirectoryEntry
            // and creates nothing on disk.
            DirectoryEntry documentDirectoryEntry = new DirectoryEntry(new File(configuration.getDirectories()
                    .getDirectoryFile(
                            DirectoryName.TEMP),
                    folderName));

            return new AzureBlobFileStorage(client, documentDirectoryEntry, configuration.getFileTypeDetector(),
                    configuration.getTempDirectory());
        } catch (Exception e) {
            // When e has a cause, that cause is used instead of e. For example, a failure inside
            // the AzureBlobClient constructor ends up as the direct cause of this exception.
            throw new RuntimeException(getName() + ": Unable to initialize the file storage",
                    e.getCause() != null ? e.getCause() : e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @NotNull
    public String getName() {
        return "AZURE_BLOB";
    }

    @Override
    @NotNull
    public Result validate(@NotNull IConfiguration configuration, @NotNull String content) {
        // Unlike the isEmpty check in create, isBlank also rejects text made only of whitespace,
        // and it does so before any parsing.
        if (StringUtils.isBlank(content)) {
            return Result.build(Error.ADMIN_CONFIG_VALIDATE_ERROR)
                    .addParameter("Configuration content is empty");
        }
        // The stored provider config is used here only to parse content. validate changes neither
        // the running settings nor the registry's client.
        AzureBlobFileProviderConfig config =
                configuration.getSettings().get(getConfigFile(),
                        AzureBlobFileProviderConfig.class);
        try {
            // The outer catch turns only a ResultException from parsing into a result. Any other
            // exception from generateFromString leaves this method.
            AzureBlobFileStorageSettings fileStorageSettings =
                    config.generateFromString(content);
            try {
                // A client of its own is built for the untested settings instead of one taken from
                // the registry, so validation never reuses or replaces the client that create
                // stores.
                AzureBlobClient azureBlobClient = new AzureBlobClient(fileStorageSettings, false);

                BlobServiceClient blobServiceClient = azureBlobClient.getClient();

                PagedIterable<BlobContainerItem> containerItems = blobServiceClient.listBlobContainers();
                // The listing is lazy: asking for its first page sends the request, so a refused
                // sign-in fails here (and reaches the catch below).
                if (containerItems == null || !containerItems.iterableByPage().iterator().hasNext()) {
                    return Result.build(Error.ADMIN_CONFIG_VALIDATE_ERROR)
                            .addParameter("Unable to read the container list from the storage");
                }

                // With no container name, the check ends once the listing has succeeded.
                final String containerName = fileStorageSettings.getContainerName();
                if (!StringUtils.isEmpty(containerName)) {
                    var containerClient = azureBlobClient.getClient()
                            .getBlobContainerClient(containerName);
                    // An existing container counts as success without any write, so the right to
                    // create a container is tested only when the container is missing.
                    if (containerClient.exists()) {
                        return Result.SUCCESS;
                    }

                    // Creating and then deleting the container proves that the credentials may
                    // create containers, without leaving one behind. The delete runs only when
                    // creation returned a client. A failure in the delete reaches the catch below
                    // and becomes an error result.
                    BlobContainerClient blobContainerClient = null;
                    try {
                        blobContainerClient = azureBlobClient.getClient()
                                .createBlobContainer(containerName);
                    } catch (Exception e) {
                        return Result.build(Error.ADMIN_CONFIG_VALIDATE_ERROR)
                                .addParameter(e.getMessage());
                    } finally {
                        if (blobContainerClient != null) {
                            blobServiceClient.deleteBlobContainer(containerName);
                        }
                    }
                }
                return Result.SUCCESS;
            } catch (Exception e) {
                // Catches any failure from client construction, the listing or the container
                // calls, including a ResultException thrown there, and reports its message as a
                // validation error.
                return Result.build(Error.ADMIN_CONFIG_VALIDATE_ERROR)
                        .addParameter(e.getMessage());
            }
        } catch (ResultException ex) {
            return Result.build(Error.ADMIN_CONFIG_VALIDATE_ERROR)
                    .addParameter(ex.getMessage());
        }
    }

    @Override
    @NotNull
    public ConfigFile getConfigFile() {
        return ConfigFile.PROVIDER_FILE_AZURE_BLOB;
    }
}
