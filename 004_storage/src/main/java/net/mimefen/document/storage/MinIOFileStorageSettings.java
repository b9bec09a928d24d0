/*
 * Holds the MinIO storage's settings, adding a bucket name to the shared file storage settings.
 * The setter turns null into an empty name, so the getter never returns null.
 */
package net.mimefen.document.storage;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Settings of the MinIO file storage as provider-file-minio.yaml holds them: the url of the S3
 * service, the access key (username) and secret key (password), the bucket name and the region in
 * settings. An empty bucket name lets the provider derive one from the namespace.
 */
public class MinIOFileStorageSettings extends FileStorageSettings {

    private String bucketName = "";

    @NotNull
    public String getBucketName() {
        return bucketName;
    }

    public void setBucketName(@Nullable String bucketName) {
        this.bucketName = bucketName == null ? "" : bucketName;
    }
}
