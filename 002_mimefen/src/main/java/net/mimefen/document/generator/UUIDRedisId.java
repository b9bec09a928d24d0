/*
 * Draws document ids from a Redisson id generator stored in Redis under the namespace, so
 * processes sharing that namespace get distinct numbers.
 */
package net.mimefen.document.generator;

import net.mimefen.id.SessionId;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.redisson.api.RIdGenerator;
import org.redisson.api.RedissonClient;

/**
 * Document id generator based on a Redisson id generator.
 */
public class UUIDRedisId implements RedisId {

    private final RIdGenerator generator;

    public UUIDRedisId(@NotNull final RedissonClient redissonClient, @NotNull final String namespace) {
        this.generator = redissonClient.getIdGenerator(namespace + "_DocumentsIdGenerator");
    }

    @Override
    @NotNull
    public String generateId(@NotNull final SessionId sessionId) {
        // The number is written as hex and left-padded with zeros to 16 characters; 255 becomes
        // 00000000000000ff.
        return StringUtils.leftPad(Long.toHexString(this.generator.nextId()), 16, "0");
    }

    @Override
    public void shutdown() {
        // Shutdown deletes the generator's state in Redis for the whole namespace.
        if (this.generator != null) {
            this.generator.delete();
        }
    }

}
