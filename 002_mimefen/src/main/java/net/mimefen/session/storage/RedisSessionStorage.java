package net.mimefen.session.storage;

import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.util.concurrent.TimeUnit;

import net.mimefen.document.client.RedisClient;
import net.mimefen.id.SessionId;
import net.mimefen.session.IntfSessionData;
import net.mimefen.session.SessionData;
import net.mimefen.session.generator.RedisSessionIdGenerator;
import net.mimefen.session.generator.SessionIdGenerator;
import net.mimefen.session.generator.SnowFlakeSessionIdGenerator;

import org.jetbrains.annotations.NotNull;
import org.redisson.api.RLock;
import org.redisson.api.RMapCache;
import org.redisson.codec.TypedJsonJacksonCodec;

/**
 * Sessions live in a Redis map cache named after the namespace. Every instance using the same
 * namespace shares the same sessions, locks and expiration run.
 */
public class RedisSessionStorage extends AbstractSessionStorage<RMapCache<SessionId, IntfSessionData>> {

    /**
     * Selects the SnowFlake generator instead of the Redis id generator for new session ids.
     */
    private final boolean useSnowFlake = true;
    private final RedisClient redisClient;
    private final RLock sessionExpirationLock;
    private final String namespace;

    public RedisSessionStorage(@NotNull RedisClient redisClient, @NotNull String namespace) {
        this.redisClient = redisClient;
        this.namespace = namespace;
        TypedJsonJacksonCodec codec = new TypedJsonJacksonCodec(SessionId.class, SessionData.class);
        // JavaTimeModule lets Jackson serialize java.time fields of the session data. The typed
        // codec fixes keys to SessionId and values to SessionData.
        codec.getObjectMapper().registerModule(new JavaTimeModule());

        // Create a distributed cache object
        this.sessions = this.redisClient
                .getRedissonClient()
                .getMapCache(namespace + "_Sessions", codec);

        this.sessionExpirationLock = this.redisClient
                .getRedissonClient()
                .getFairLock(namespace + "_SessionsExpirationLock");

        // Distributed read/write lock guarding the shared session map across instances.
        this.lock = this.redisClient.getRedissonClient().getReadWriteLock(namespace + "_SessionsLock");

        // Redis provides a distributed lock that is being used
        this.useLock = true;
    }

    @Override
    protected void validateSessionExpiration() {
        try {
            // Waits up to 60 seconds for the lock. The 30-second lease frees it even if the holder
            // dies. If the lock is not obtained or the wait is interrupted, this instance skips
            // the run; an interrupt is kept on the thread.
            boolean locked = sessionExpirationLock.tryLock(60, 30, TimeUnit.SECONDS);
            if (locked) {
                try {
                    super.validateSessionExpiration();
                } finally {
                    sessionExpirationLock.unlock();
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    protected @NotNull SessionIdGenerator provideIdGeneratorInstance() {
        return this.useSnowFlake ? new SnowFlakeSessionIdGenerator() : new RedisSessionIdGenerator(this.redisClient.getRedissonClient(), namespace);
    }

    @Override
    public void shutdown(boolean isClusterMode) {
        try {
            // In cluster mode, the shared id generator and session map stay in Redis for the other
            // nodes.
            if (!isClusterMode) {
                if (this.sessionIdGenerator != null) {
                    this.sessionIdGenerator.shutdown();
                }
                if (this.useLock) {
                    // The write lock keeps readers out while the whole map is deleted.
                    this.lock.writeLock().lock();
                }
                try {
                    this.sessions.delete();
                } finally {
                    if (this.useLock) {
                        this.lock.writeLock().unlock();
                    }
                }
            }
        } finally {
            // The Redis client is shut down even if deleting shared state throws.
            if (this.redisClient != null) {
                this.redisClient.shutdown();
            }
        }
    }
}
