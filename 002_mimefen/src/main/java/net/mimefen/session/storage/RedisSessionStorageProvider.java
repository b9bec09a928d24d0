/*
 * Builds a Redis-backed session storage from the YAML file named by getFileName, read from the
 * config directory. The namespace is taken from the configuration unless setNamespace supplied one
 * first, and once resolved it is reused by later create calls.
 */
package net.mimefen.session.storage;

import net.mimefen.directories.DirectoryName;
import net.mimefen.document.client.RedisClient;
import net.mimefen.provider.FormatStorageProvider;
import net.mimefen.provider.SessionStorageProvider;
import net.mimefen.result.Result;
import net.mimefen.system.configuration.IConfiguration;

import org.jetbrains.annotations.NotNull;

public class RedisSessionStorageProvider extends SessionStorageProvider {

    private String namespace = null;

    @Override
    public @NotNull RedisSessionStorage create(@NotNull IConfiguration configuration)
            throws RuntimeException {
        try {
            // Create a new instance of the Redis client
            RedisClient redisClient = new RedisClient(
                    super.readFileContent(configuration.getDirectories().getDirectory(DirectoryName.CONFIG)));
            // A namespace given through setNamespace, or resolved by an earlier create, takes
            // precedence over the configuration value.
            if (namespace == null) {
                namespace = configuration.getNamespace();
            }

            // Return the new session storage
            return new RedisSessionStorage(redisClient, namespace);
        } catch (Exception ex) {
            // Any exception from reading the file, building the client or creating the storage is
            // wrapped in an unchecked exception that keeps the cause.
            throw new RuntimeException("Unable to initialize the Redis document storage", ex);
        }
    }

    @Override
    public @NotNull String getName() {
        return "REDIS";
    }

    @Override
    public @NotNull FormatStorageProvider getFormat() {
        return FormatStorageProvider.YAML;
    }

    @Override
    public @NotNull String getFileName() {
        return "provider-session-redis.yaml";
    }

    @Override
    public Result validate(@NotNull String content) {
        // Delegates to the Redis client's own configuration check.
        return RedisClient.validateConfiguration(content);
    }

    public void setNamespace(@NotNull String namespace) {
        this.namespace = namespace;
    }
}
