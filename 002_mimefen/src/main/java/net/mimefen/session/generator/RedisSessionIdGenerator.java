/*
 * Produces session ids from a Redisson id generator whose name is derived from the namespace, so
 * instances sharing a namespace draw from one sequence; shutdown deletes that generator from
 * Redis.
 */
package net.mimefen.session.generator;

import net.mimefen.id.SessionId;
import net.mimefen.session.storage.SessionStorage;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.redisson.api.RIdGenerator;
import org.redisson.api.RedissonClient;

public class RedisSessionIdGenerator implements SessionIdGenerator {

    private final RIdGenerator generator;

    public RedisSessionIdGenerator(@NotNull RedissonClient redissonClient, @NotNull String namespace) {
        this.generator = redissonClient.getIdGenerator(namespace + "_SessionIdGenerator");
    }

    @NotNull
    @Override
    public SessionId createId(SessionStorage sessionStorage) {
        // Long.toHexString yields at most 16 digits, so each id is exactly 16 characters; for
        // example, 255 becomes ff and then 00000000000000ff.
        return SessionId.create(StringUtils.leftPad(Long.toHexString(this.generator.nextId()), 16, "0"));
    }

    @Override
    public void shutdown() {
        if (this.generator != null) {
            this.generator.delete();
        }
    }
}
