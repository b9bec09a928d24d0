package net.mimefen.document.generator;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;

import net.mimefen.id.SessionId;
import net.mimefen.id.SnowFlake;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Redis id generator using Snowflake algorithm.
 */
public class SnowFlakeRedisId implements RedisId {

    /**
     * Snowflake generator
     */
    private final SnowFlake snowFlake;

    public SnowFlakeRedisId() {
        // The epoch is local midnight of a fixed day, in milliseconds: midnight epoch seconds
        // times 1000. Being fixed, ids made after a restart never repeat those of earlier days.
        final ZonedDateTime epochStart = LocalDate.of(2020, 1, 1).atStartOfDay(ZoneId.systemDefault());
        final long time = epochStart.toEpochSecond() * 1000;
        this.snowFlake = new SnowFlake(SnowFlake.createNodeId(), time);
    }

    @Override
    @NotNull
    public String generateId(@NotNull final SessionId sessionId) {
        // Hex, left-padded to 16 characters, so ids have a fixed width. For example, 31 becomes
        // "000000000000001f".
        return StringUtils.leftPad(Long.toHexString(this.snowFlake.nextId()), 16, "0");
    }

    /**
     * Snowflake does not need to shutdown anything.
     *
     * @see RedisId#shutdown()
     */
    @Override
    public void shutdown() {
    }
}
