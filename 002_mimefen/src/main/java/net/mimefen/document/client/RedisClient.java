/*
 * Wraps one Redisson client, built in the constructor from YAML text or from a single local
 * default server. validateConfiguration builds a throwaway client to test a configuration and
 * shuts it down in every case. Callers that keep a client must call shutdown when done, and that
 * call ignores errors.
 */
package net.mimefen.document.client;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;

import net.mimefen.result.Error;
import net.mimefen.result.Result;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.redisson.Redisson;
import org.redisson.api.RedissonClient;
import org.redisson.config.Config;
import org.redisson.connection.ConnectionListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Redis client
 */
public class RedisClient {

    private static final Logger LOGGER = LoggerFactory.getLogger(RedisClient.class);

    private final RedissonClient redissonClient;

    /**
     * Returns SUCCESS only when a client can be built and reports a non-empty id; any exception,
     * such as unreadable YAML, becomes the error parameter.
     */
    public static Result validateConfiguration(@NotNull final String configuration) {
        RedisClient client = null;
        try {
            //Build redisson client
            client = new RedisClient(configuration);
            final String id = client.getRedissonClient().getId();
            if (!StringUtils.isEmpty(id)) {
                return Result.SUCCESS;
            }
            return Result.build(Error.ADMIN_CONFIG_VALIDATE_ERROR).addParameter("Unable to access tbe Redis server");
        } catch (Exception ex) {
            return Result.build(Error.ADMIN_CONFIG_VALIDATE_ERROR).addParameter(ex.getMessage());
        } finally {
            // Closing here in finally means testing a configuration leaves no client open, whether
            // the test passed or failed.
            if (client != null) {
                client.shutdown();
            }
        }
    }

    public RedisClient(@Nullable final String configuration) {
        this.redissonClient = initClient(configuration);
    }

    private Config createDefaultConfig() {
        Config config = new Config();
        config.useSingleServer().setAddress("redis://127.0.0.1:6379");
        return config;
    }

    @NotNull
    public RedissonClient initClient(@Nullable final String configuration) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Initialize Redisson client");
        }
        Config config;
        try {
            // A null or blank configuration falls back to a single local server on the default
            // port. YAML that cannot be read fails the client creation.
            config = StringUtils.isNotBlank(configuration) ? Config.fromYAML(configuration) : createDefaultConfig();
        } catch (IOException ex) {
            // The IOException is rethrown unchecked so the constructor needs no throws clause;
            // validateConfiguration and the provider catch it.
            throw new UncheckedIOException(ex.getMessage(), ex);
        }
        // Connection logging is attached only if debug is on when the client is built; turning
        // debug on later adds no listener.
        if (LOGGER.isDebugEnabled()) {
            config.setConnectionListener(new ConnectionListener() {
                @Override
                public void onConnect(InetSocketAddress addr) {
                    LOGGER.debug("Redisson: Connected to {}", addr);
                }

                @Override
                public void onDisconnect(InetSocketAddress addr) {
                    LOGGER.debug("Redisson: Disconnected from {}", addr);
                }
            });
        }
        return Redisson.create(config);
    }

    @NotNull
    public RedissonClient getRedissonClient() {
        return this.redissonClient;
    }

    /**
     * Errors while shutting down are swallowed, so this can sit in finally blocks without
     * replacing the exception already in flight.
     */
    public void shutdown() {
        try {
            if (this.redissonClient != null) {
                this.redissonClient.shutdown();
            }
        } catch (Exception ignore) {
        }
    }
}
