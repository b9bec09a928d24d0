/*
 * Builds a Redis-backed document storage from the provider's YAML configuration and pairs it with
 * a Redis id generator that always uses snowflake ids. The namespace comes from setNamespace if
 * that is called first, or else from the system configuration on the first create, and is reused
 * after that. validate checks configuration text by building a client with it.
 */
package net.mimefen.document;

import net.mimefen.directories.DirectoryName;
import net.mimefen.document.client.RedisClient;
import net.mimefen.document.generator.IdType;
import net.mimefen.document.generator.RedisIdGenerator;
import net.mimefen.document.storage.FileStorage;
import net.mimefen.provider.DocumentStorageProvider;
import net.mimefen.provider.FormatStorageProvider;
import net.mimefen.result.Result;
import net.mimefen.system.configuration.IConfiguration;

import org.jetbrains.annotations.NotNull;

/**
 * Redis document storage provider
 */
public class RedisDocumentStorageProvider extends DocumentStorageProvider {

    private String namespace = null;

    /**
     * Fixed to SNOWFLAKE, so the generator built here never takes its Redisson id generator
     * branch.
     */
    private final IdType idType = IdType.SNOWFLAKE;

    /**
     * @see DocumentStorageProvider#create(IConfiguration, FileStorage)
     */
    @Override
    @NotNull
    public RedisDocumentStorage create(@NotNull final IConfiguration configuration, @NotNull final FileStorage storage) throws RuntimeException {
        RedisClient redisClient = null;
        try {
            // Connects with the text read from the config directory; if this throws, redisClient
            // stays null and nothing needs closing.
            redisClient = new RedisClient(readFileContent(configuration.getDirectories().getDirectory(DirectoryName.CONFIG)));
            // Only the first create fills the namespace, so later calls keep it even if the
            // configuration's namespace changes.
            if (this.namespace == null) {
                this.namespace = configuration.getNamespace();
            }
            final RedisIdGenerator idGenerator = new RedisIdGenerator(this.idType, redisClient.getRedissonClient(),this.namespace);
             return new RedisDocumentStorage(redisClient, idGenerator, storage, this.namespace);
        } catch (Exception ex) {
            // A client opened before the failure is closed so its connections are not left open,
            // then the error is rethrown wrapped.
            if (redisClient != null) {
                redisClient.shutdown();
            }
            throw new RuntimeException("Unable to initialize the Redis document storage", ex);
        }
    }

    /**
     * @see DocumentStorageProvider#getName()
     */
    @NotNull
    public String getName() {
        return "REDIS";
    }

    /**
     * @see DocumentStorageProvider#getFormat()
     */
    @Override
    @NotNull
    public FormatStorageProvider getFormat() {
        return FormatStorageProvider.YAML;
    }

    /**
     * @see DocumentStorageProvider#getFileName()
     */
    @Override
    @NotNull
    public String getFileName() {
        return "provider-document-redis.yaml";
    }

    /**
     * @see DocumentStorageProvider#validate(String)
     */
    @Override
    public Result validate(@NotNull final String content) {
        // Delegates to a check that builds and then shuts down a real Redis client with the given
        // content.
        return RedisClient.validateConfiguration(content);
    }

    public void setNamespace(@NotNull final String namespace) {
        this.namespace = namespace;
    }

}
