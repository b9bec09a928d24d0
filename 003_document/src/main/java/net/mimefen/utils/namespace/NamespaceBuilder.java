/*
 * Both public builders delegate to one normalizer, so S3 bucket and Azure container names come out
 * identical for the same namespace. The fixed prefix keeps every name at least seven characters
 * long and starting with a letter.
 */
package net.mimefen.utils.namespace;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Derives names for storage containers from the configuration namespace, so that installations
 * with different namespaces do not share a bucket or container.
 */
public final class NamespaceBuilder {

    private static final String PREFIX = "mimefen";
    private static final int MAX_LENGTH = 63;

    private NamespaceBuilder() {
    }

    /**
     * Builds an S3 bucket name: 3 to 63 lowercase letters, digits and hyphens, starting and ending
     * with a letter or digit. For example, namespace "Test_1" gives "mimefen-test-1".
     *
     * @param namespace configuration namespace
     * @return bucket name
     */
    @NotNull
    public static String buildS3BucketName(@Nullable String namespace) {
        return build(namespace);
    }

    /**
     * Builds an Azure blob container name: 3 to 63 lowercase letters, digits and single hyphens,
     * starting and ending with a letter or digit. For example, namespace "Test_1" gives
     * "mimefen-test-1".
     *
     * @param namespace configuration namespace
     * @return container name
     */
    @NotNull
    public static String buildAzureBlobContainerName(@Nullable String namespace) {
        return build(namespace);
    }

    /**
     * Each run of other characters becomes one hyphen, so the name never holds dots (no IP-like
     * names) or double hyphens, which both services reject.
     */
    @NotNull
    private static String build(@Nullable String namespace) {
        // The root locale keeps lowercasing independent of the default locale; a null namespace,
        // or one with no letter or digit such as "__", leaves an empty part.
        String part = namespace == null ? "" : namespace.toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9]+", "-")
                .replaceAll("^-+|-+$", "");
        // An empty part gives the bare prefix, without a dangling hyphen.
        String name = part.isEmpty() ? PREFIX : PREFIX + "-" + part;
        if (name.length() > MAX_LENGTH) {
            // Cutting at 63 may end on a hyphen, so trailing hyphens are stripped again.
            name = name.substring(0, MAX_LENGTH).replaceAll("-+$", "");
        }
        return name;
    }
}
