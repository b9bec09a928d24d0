/*
 * Builds MinIO-backed file storage from the system configuration and checks MinIO settings text
 * before it is used. create reads the provider settings, fills in a bucket name derived from the
 * namespace when none is set, takes the shared MinIOClient from the storage client registry, and
 * passes it with a new work folder under the temp directory to MinIOFileStorage. validate parses
 * the given content, connects with its own client and confirms the bucket exists or can be
 * created. It reports every failure as a validation error Result instead of throwing.
 */
package net.mimefen.document.storage;

import io.minio.BucketExistsArgs;
import io.minio.MakeBucketArgs;
import io.minio.MinioClient;
import io.minio.RemoveBucketArgs;
import io.minio.messages.Bucket;

import java.io.File;
import java.util.List;

import net.mimefen.directories.DirectoryEntry;
import net.mimefen.directories.DirectoryName;
import net.mimefen.provider.FileStorageProvider;
import net.mimefen.result.Result;
import net.mimefen.result.ResultException;
import net.mimefen.starter.config.ConfigFile;
import net.mimefen.starter.config.MinIOFileProviderConfig;
import net.mimefen.system.configuration.IConfiguration;
import net.mimefen.utils.namespace.NamespaceBuilder;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.helpers.MessageFormatter;

/**
 * Provider implementation for MinIO file storage.
 * Handles creation and validation of MinIO storage instances.
 *
 * @see MinIOFileStorage for storage implementation
 * @see MinIOClient for client implementation
 *
 * Configure settings in: {@link ConfigFile#PROVIDER_FILE_MINIO}
 */
public class MinIOFileStorageProvider extends FileStorageProvider {

    @Override
    public @NotNull FileStorage create(@NotNull IConfiguration configuration) throws RuntimeException {
        try {
            //get configuration
            MinIOFileProviderConfig config = configuration.getSettings().get(getConfigFile(),
                    MinIOFileProviderConfig.class);
            MinIOFileStorageSettings settingsData = config.getData();

            //derive the bucket name from the namespace if none is configured
            String bucketName = settingsData.getBucketName().toLowerCase().trim();
            // The name is lowercased and trimmed first, so a name made only of spaces also counts
            // as empty and falls back to the namespace-derived name.
            if (StringUtils.isEmpty(bucketName)) {
                bucketName = NamespaceBuilder.buildS3BucketName(configuration.getNamespace());
                // Written back into the settings before the client is built, because
                // MinIOFileStorage takes its bucket name from the client rather than from this
                // local variable.
                settingsData.setBucketName(bucketName);
            }

            //get or create the client instance in the registry
            MinIOClient client = configuration.getStorageClientRegistry()
                    .getOrAdd(MinIOClient.class, () -> {
                        // The supplier cannot throw checked exceptions, so a failed client setup
                        // is wrapped in a RuntimeException here.
                        try {
                            return new MinIOClient(settingsData, true);
                        } catch (Exception ex) {
                            throw new RuntimeException(getName() + ": Unable to initialize the file storage", ex);
                        }
                    });

            //prepare directory entry for work files and documents
            String folderName = MessageFormatter.format("storage-{}-{}", getName().toLowerCase(),
                    System.currentTimeMillis()).getMessage();

            // The millisecond timestamp gives each created storage its own folder, e.g. a provider
            // named MINIO at 12345 ms gets the folder storage-minio-12345 under the TEMP
            // directory.
            DirectoryEntry documentDirectoryEntry = new DirectoryEntry(new File(
                    configuration.getDirectories().getDirectoryFile(DirectoryName.TEMP), folderName));

            //create the storage
            return new MinIOFileStorage(client, documentDirectoryEntry, configuration.getFileTypeDetector(),
                    configuration.getTempDirectory());
        } catch (Exception ex) {
            // The cause is unwrapped when present, so an error raised inside the registry supplier
            // is reported as its underlying exception rather than as the wrapping
            // RuntimeException.
            throw new RuntimeException(getName() + ": Unable to initialize the file storage",
                    ex.getCause() != null ? ex.getCause() : ex);
        }
    }

    @Override
    public @NotNull String getName() {
        return "MINIO";
    }

    @Override
    public @NotNull Result validate(@NotNull IConfiguration configuration, @NotNull String content) {
        if (StringUtils.isBlank(content)) {
            return Result.build(net.mimefen.result.Error.ADMIN_CONFIG_VALIDATE_ERROR)
                    .addParameter("Configuration content is empty");
        }
        MinIOFileProviderConfig minIOFileProviderConfig = configuration
                .getSettings().get(getConfigFile(), MinIOFileProviderConfig.class);
        try {
            //check format
            MinIOFileStorageSettings minIOFileStorageSettings = minIOFileProviderConfig.generateFromString(content);
            // The inner catch turns connection and bucket errors into validation results, while
            // the outer catch handles content that cannot be parsed into settings.
            try {
                //create client
                MinIOClient minIOClient = new MinIOClient(minIOFileStorageSettings, false);

                //list buckets
                MinioClient minioClient = minIOClient.getClient();
                // Listing buckets makes a real request, so unreachable endpoints or rejected
                // credentials fail here and end up in the catch below.
                List<Bucket> bucketList = minioClient.listBuckets();
                if (bucketList == null) {
                    Result.build(net.mimefen.result.Error.ADMIN_CONFIG_VALIDATE_ERROR)
                            .addParameter("Unable to read the bucket list from the storage");
                }

                //check bucket configuration
                String bucketName = minIOFileStorageSettings.getBucketName().toLowerCase().trim();
                // With no bucket name configured, only connectivity is checked, since create would
                // derive the name from the namespace later.
                if (!StringUtils.isEmpty(bucketName)) {
                    boolean bucketExists = minioClient.bucketExists(BucketExistsArgs.builder()
                            .bucket(bucketName)
                            .build());
                    if (bucketExists) {
                        return Result.SUCCESS;
                    }

                    //create and delete a test bucket
                    try {
                        // Creating the bucket and then removing it in the finally block tests that
                        // these credentials may create buckets without leaving a bucket behind.
                        minioClient.makeBucket(MakeBucketArgs.builder()
                                .bucket(bucketName)
                                .build());
                    } finally {
                        minioClient.removeBucket(RemoveBucketArgs.builder()
                                .bucket(bucketName)
                                .build());
                    }
                }

                return Result.SUCCESS;
            } catch (Exception ex) {
                return Result.build(net.mimefen.result.Error.ADMIN_CONFIG_VALIDATE_ERROR)
                        .addParameter(ex.getMessage());
            }
        } catch (ResultException ex) {
            return Result.build(net.mimefen.result.Error.ADMIN_CONFIG_VALIDATE_ERROR)
                    .addParameter(ex.getMessage());
        }
    }

    @Override
    public @NotNull ConfigFile getConfigFile() {
        return ConfigFile.PROVIDER_FILE_MINIO;
    }

}
